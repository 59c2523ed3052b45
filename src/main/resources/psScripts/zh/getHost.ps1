# Prints Name=<host> for the Hyper-V host: the Msvm_ComputerSystem whose Name equals its
# ElementName (a virtual machine's Name is its GUID).
Get-WmiObject Msvm_ComputerSystem -Namespace $ns -ComputerName $computer -Credential $cred |
    Where-Object { $_.Name -eq $_.ElementName } | ForEach-Object { "Name=" + $_.Name }
