# Record Host=<name> for the Hyper-V host $hostName of the VMM server: OverAllState 2 while VMM
# reaches it (3 otherwise) and its virtual machines as "<i> VMId/Name/Status".
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
$h = Get-SCVMHost -VMMServer $vmm -ComputerName $hostName
$vms = @(Get-SCVirtualMachine -VMHost $h)
"Host=" + $h.Name
"OverAllState=" + $(if ($h.CommunicationState -eq 'Responding') { 2 } else { 3 })
"VMCount=" + $vms.Count
for ($i = 0; $i -lt $vms.Count; $i++) { "$i VMId=" + $vms[$i].VMId; "$i Name=" + $vms[$i].Name; "$i Status=" + $vms[$i].Status }
