# One line <name>=<state> per VMM virtual machine, the state as a Hyper-V EnabledState number
# (2 running, 3 off, 32768 paused, 32769 saved, 0 other), and Server=<VMM server>.
$states = @{Running = 2; PowerOff = 3; Paused = 32768; Saved = 32769}
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
"Server=" + $vmm.Name
Get-SCVirtualMachine -VMMServer $vmm | ForEach-Object { $_.Name + "=" + [int]$states["$($_.Status)"] }
