# One record per processor of the host, Name first.
Get-WmiObject Win32_Processor -ComputerName $computer -Credential $cred | ForEach-Object {
    "Name=" + $_.Name
    foreach ($p in 'Manufacturer', 'MaxClockSpeed', 'LoadPercentage', 'NumberOfLogicalProcessors') { "$p=" + $_.$p }
}
