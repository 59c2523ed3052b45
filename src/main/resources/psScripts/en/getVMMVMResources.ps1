# One record Resource=Disk <i> per virtual disk drive of the VMM virtual machine $vmName
# (Size in bytes, Connection = image path).
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
$vm = Get-SCVirtualMachine -VMMServer $vmm -Name $vmName | Select-Object -First 1
$i = 0
foreach ($d in @(Get-SCVirtualDiskDrive -VM $vm)) {
    "Resource=Disk $i"
    "DiskID=" + $d.ID
    "Name=" + $d.BusType + " " + $d.Bus + ":" + $d.Lun
    "ElementName=" + $d.VirtualHardDisk.Name
    "Size=" + $d.VirtualHardDisk.MaximumSize
    "Connection=" + $d.VirtualHardDisk.Location
    $i++
}
