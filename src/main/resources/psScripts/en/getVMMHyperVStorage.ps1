# Record Title=0 with the disk volumes of the Hyper-V host $VM_Host as
# "<i> DiskName/DiskSize/DiskID/DiskFreeSpace" (bytes).
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
$disks = @((Get-SCVMHost -VMMServer $vmm -ComputerName $VM_Host).DiskVolumes)
"Title=0"
"DiskCount=" + $disks.Count
for ($i = 0; $i -lt $disks.Count; $i++) {
    $d = $disks[$i]
    "$i DiskName=" + $d.Name; "$i DiskSize=" + $d.Capacity; "$i DiskID=" + $d.ID; "$i DiskFreeSpace=" + $d.FreeSpace
}
