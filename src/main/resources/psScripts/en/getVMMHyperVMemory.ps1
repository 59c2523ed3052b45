# Record Title=0 with the memory of the Hyper-V host $VM_Host of the VMM server (free in MB,
# total in bytes).
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
$h = Get-SCVMHost -VMMServer $vmm -ComputerName $VM_Host
"Title=0"
"PhysicalFreeMemory=" + $h.AvailableMemory
"TotalPhysicalMemory=" + $h.TotalMemory
