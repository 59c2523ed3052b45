# Status of the VMM virtual machine whose VMId is $VMId and the remote connect port of its host.
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
Get-SCVirtualMachine -VMMServer $vmm | Where-Object { $_.VMId -eq $VMId } |
    ForEach-Object { "Status=" + $_.Status; "RemoteConnectPort=" + $_.VMHost.RemoteConnectPort }
