# Record Title=0 for the Hyper-V host $VM_Host of the VMM server; free memory in MB, disks as
# "<i> DiskName/DiskSize/DiskFreeSpace".
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
$h = Get-SCVMHost -VMMServer $vmm -ComputerName $VM_Host
$disks = @($h.DiskVolumes)
"Title=0"
"Name=" + $h.Name
"TotalPhysicalMemory=" + $h.TotalMemory
"NumberOfProcessors=" + $h.PhysicalCPUCount
"NumberOfLogicalProcessors=" + $h.LogicalProcessorCount
"Domain=" + $h.DomainName
"PhysicalFreeMemory=" + $h.AvailableMemory
"OperatingSystem=" + $h.OperatingSystem
"CpuUtilization=" + $h.CpuUtilization
"CPUModel=" + $h.ProcessorModel
"CPUVendor=" + $h.ProcessorManufacturer
"MaxClockSpeed=" + $h.ProcessorSpeed
"FQDN=" + $h.Name
"CommunicationState=" + $h.CommunicationState
"NumberOfVms=" + @(Get-SCVirtualMachine -VMHost $h).Count
"NicCount=" + @(Get-SCVMHostNetworkAdapter -VMHost $h).Count
"DiskCount=" + $disks.Count
for ($i = 0; $i -lt $disks.Count; $i++) {
    "$i DiskName=" + $disks[$i].Name; "$i DiskSize=" + $disks[$i].Capacity; "$i DiskFreeSpace=" + $disks[$i].FreeSpace
}
"NetworkName=" + (@(Get-SCVirtualNetwork -VMHost $h | ForEach-Object { $_.Name }) -join ', ')
