# One record Title=0 per host of the VMM server (TotalMemory in bytes, AvailableMemory in MB).
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
foreach ($h in @(Get-SCVMHost -VMMServer $vmm)) {
    "Title=0"
    foreach ($p in 'Name', 'PhysicalCPUCount', 'TotalMemory', 'AvailableMemory', 'ProcessorSpeed', 'OverallState', 'OperatingSystem') { "$p=" + $h.$p }
    "NicCount=" + @(Get-SCVMHostNetworkAdapter -VMHost $h).Count
    "VMCount=" + @(Get-SCVirtualMachine -VMHost $h).Count
}
