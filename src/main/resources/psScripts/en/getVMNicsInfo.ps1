# One record per network adapter of the virtual machine whose Name is $VMGUID: Name=<adapter>,
# ElementName=<virtual switch its connection setting points at>.
$w = @{Namespace = $ns; ComputerName = $computer; Credential = $cred}
$switchClass = if ($ns -like '*v2') { 'Msvm_VirtualEthernetSwitch' } else { 'Msvm_VirtualSwitch' }
$switches = @(Get-WmiObject $switchClass @w)
$settings = @(Get-WmiObject CIM_ResourceAllocationSettingData @w -Filter "InstanceID like 'Microsoft:$VMGUID%'")
foreach ($nic in @($settings | Where-Object { $_.ResourceType -eq 10 })) {
    $links = @($settings | Where-Object { $_.InstanceID.StartsWith($nic.InstanceID) } | ForEach-Object { $_.Connection; $_.HostResource }) -join ' '
    $sw = $switches | Where-Object { $links -like "*$($_.Name)*" } | Select-Object -First 1
    "Name=" + $nic.ElementName
    "ElementName=" + $sw.ElementName
}
