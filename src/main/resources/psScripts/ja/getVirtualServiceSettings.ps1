# The virtual system management service of the host and its settings, as one record.
$w = @{Namespace = $ns; ComputerName = $computer; Credential = $cred}
$s = Get-WmiObject Msvm_VirtualSystemManagementService @w | Select-Object -First 1
$d = Get-WmiObject Msvm_VirtualSystemManagementServiceSettingData @w | Select-Object -First 1
if ($s) {
    "Name=" + $s.Name
    foreach ($p in 'Caption', 'Description', 'SystemName', 'InstallDate', 'TimeOfLastStateChange') { "$p=" + $s.$p }
    foreach ($p in 'DefaultExternalDataRoot', 'DefaultVirtualHardDiskPath', 'MaximumMacAddress', 'MinimumMacAddress') { "$p=" + $d.$p }
}
