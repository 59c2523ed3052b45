# Prints the name and connection state of the VMM server.
Get-SCVMMServer -ComputerName $computer -Credential $cred | ForEach-Object { "Name=" + $_.Name; "IsConnected=" + $_.IsConnected }
