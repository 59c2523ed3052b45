# Runs $query on Msvm_ComputerSystem: one line <ElementName>=<EnabledState> per virtual machine,
# and Server=<host name> for the host (the system whose Name equals its ElementName).
Get-WmiObject -Query $query -Namespace $ns -ComputerName $computer -Credential $cred | ForEach-Object {
    if ($_.Name -eq $_.ElementName) { "Server=" + $_.Name } else { $_.ElementName + "=" + $_.EnabledState }
}
