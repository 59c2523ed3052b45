# One record ClusterName=<name> per host cluster of the VMM server; Nodes is a comma list.
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
foreach ($cl in @(Get-SCVMHostCluster -VMMServer $vmm)) {
    $nodes = @($cl.Nodes)
    "ClusterName=" + $cl.Name
    "HostGroup=" + $cl.HostGroup
    "HostCount=" + $nodes.Count
    "VmCount=" + @($nodes | ForEach-Object { Get-SCVirtualMachine -VMHost $_ }).Count
    "ClusterReserve=" + $cl.ClusterReserve
    "ClusterReserveState=" + $cl.ClusterReserveState
    "Nodes=" + (@($nodes | ForEach-Object { $_.Name }) -join ',')
}
