# Record Name=<host> for the Hyper-V host $VMHost of the VMM server, then one record per virtual
# machine on it: Name=<VMId>, ElementName=<name>, EnabledState=<status>.
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
$h = Get-SCVMHost -VMMServer $vmm -ComputerName $VMHost
$vms = @(Get-SCVirtualMachine -VMHost $h)
"Name=" + $h.Name
"CPU_No=" + $h.PhysicalCPUCount
"LogicalCPUCount=" + $h.LogicalProcessorCount
"Domain=" + $h.DomainName
"OSName=" + $h.OperatingSystem
"TotalMemory=" + $h.TotalMemory
"CPU_Speed=" + $h.ProcessorSpeed
"CpuUtilization=" + $h.CpuUtilization
"AvailableMemory=" + $h.AvailableMemory
"VM_Total=" + $vms.Count
foreach ($v in $vms) {
    "Name=" + $v.VMId
    "ElementName=" + $v.Name
    "Description=" + ($v.Description -replace '\s+', ' ')
    "EnabledState=" + $v.Status
    "OSName=" + $v.OperatingSystem
    "Host=" + $h.Name
}
