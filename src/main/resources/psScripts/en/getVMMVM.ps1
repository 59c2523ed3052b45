# Record Name=<vm> for the VMM virtual machine $VMName (Memory in MB, TotalSize in bytes), then
# one record Name=Network Adapter <i> per virtual network adapter.
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
foreach ($vm in @(Get-SCVirtualMachine -VMMServer $vmm -Name $VMName | Select-Object -First 1)) {
    "Name=" + $vm.Name
    "Description=" + ($vm.Description -replace '\s+', ' ')
    "OSName=" + $vm.OperatingSystem
    foreach ($p in 'VMId', 'Status', 'Memory', 'CPUUtilization', 'CPUCount', 'CPUType', 'TotalSize') { "$p=" + $vm.$p }
    "TotalMemory=" + $vm.VMHost.TotalMemory
    "HostName=" + $vm.VMHost.Name
    $i = 0
    foreach ($n in @(Get-SCVirtualNetworkAdapter -VM $vm)) {
        "Name=Network Adapter $i"
        "ElementName=" + $n.VirtualNetwork
        "NetConnectionID=" + $n.Name
        "NetConnectionStatus=" + $(if ($n.VirtualNetwork) { 'Connected' } else { 'Disconnected' })
        $i++
    }
}
