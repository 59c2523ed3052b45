# One record Title=0 per virtual network adapter of the VMM virtual machine $VMName.
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
$vm = Get-SCVirtualMachine -VMMServer $vmm -Name $VMName | Select-Object -First 1
Get-SCVirtualNetworkAdapter -VM $vm | ForEach-Object { "Title=0"; "VirtualNetwork=" + $_.VirtualNetwork; "Name=" + $_.Name }
