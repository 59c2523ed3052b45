# One record per virtual switch, with the host network adapter of the same name when there is one.
$c = @{ComputerName = $computer; Credential = $cred}
$switchClass = if ($ns -like '*v2') { 'Msvm_VirtualEthernetSwitch' } else { 'Msvm_VirtualSwitch' }
$nics = Get-WmiObject Win32_NetworkAdapter @c -Filter "AdapterTypeId=0"
foreach ($s in @(Get-WmiObject $switchClass -Namespace $ns @c)) {
    "ElementName=" + $s.ElementName
    $n = $nics | Where-Object { $_.Name -eq $s.ElementName } | Select-Object -First 1
    if ($n) { "Speed=" + $n.Speed; "NetConnectionID=" + $n.NetConnectionID; "NetConnectionStatus=" + $n.NetConnectionStatus }
}
