# Record Title=0 with the status (Running, PowerOff, Paused, Saved...) of the VMM virtual machine $vmName.
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
Get-SCVirtualMachine -VMMServer $vmm -Name $vmName | ForEach-Object { "Title=0"; "Status=" + $_.Status }
