# One record per virtual disk of the virtual machine whose Name is $vmName, by IDE controller:
# DiskID=<controller>-<disk>, controller Name, disk ElementName, size, Access and image path.
$w = @{Namespace = $ns; ComputerName = $computer; Credential = $cred}
$f = "SystemName='$vmName'"
$disks = @(Get-WmiObject Msvm_LogicalDisk @w -Filter $f)
$settings = @(Get-WmiObject Msvm_ResourceAllocationSettingData @w -Filter "InstanceID like '%$vmName%'")
$i = 0
foreach ($ctrl in @(Get-WmiObject Msvm_IDEController @w -Filter $f)) {
    $k = 0
    foreach ($d in @($disks | Where-Object { $_.DeviceID.StartsWith($ctrl.DeviceID) })) {
        $dev = $d.DeviceID.Substring($d.DeviceID.IndexOf(':') + 1)
        $r = $settings | Where-Object { $_.InstanceID.EndsWith("$vmName\$dev") } | Select-Object -First 1
        "DiskID=$i-$k"
        "Name=" + $ctrl.Name
        "ElementName=" + $d.ElementName
        "NumberOfBlocks=" + $d.NumberOfBlocks
        "BlockSize=" + $d.BlockSize
        "Access=" + [int]$d.Access
        "Connection=" + @($r.Connection)[0]
        $k++
    }
    $i++
}
