# One record Title=0 per VMM host group, with its host and virtual machine counts.
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
foreach ($g in @(Get-SCVMHostGroup -VMMServer $vmm)) {
    $hosts = @(Get-SCVMHost -VMHostGroup $g)
    "Title=0"
    "Name=" + $g.Name
    "NumberOfHosts=" + $hosts.Count
    "NumberOfVMs=" + @($hosts | ForEach-Object { Get-SCVirtualMachine -VMHost $_ }).Count
}
