# Record Title=0 with the network adapters of the Hyper-V host $VM_Host as "<i> Name/ID".
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
$nics = @(Get-SCVMHostNetworkAdapter -VMHost (Get-SCVMHost -VMMServer $vmm -ComputerName $VM_Host))
"Title=0"
"NicCount=" + $nics.Count
for ($i = 0; $i -lt $nics.Count; $i++) { "$i Name=" + $nics[$i].Name; "$i ID=" + $nics[$i].ID }
