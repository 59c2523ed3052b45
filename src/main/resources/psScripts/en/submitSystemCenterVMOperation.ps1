# Changes the state of the VMM virtual machine whose VMId is $name: $newState 2 start, 3 turn off,
# 4 shut down, 9 pause, 11 reset. Prints Result=7 when VMM completed it, Result=10 on an error.
$ErrorActionPreference = 'Stop'
try {
    $vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
    $vm = Get-SCVirtualMachine -VMMServer $vmm | Where-Object { $_.VMId -eq $name }
    $null = switch ($newState) {
        2 { Start-SCVirtualMachine -VM $vm }
        3 { Stop-SCVirtualMachine -VM $vm }
        4 { Stop-SCVirtualMachine -VM $vm -Shutdown }
        9 { Suspend-SCVirtualMachine -VM $vm }
        11 { Reset-SCVirtualMachine -VM $vm }
    }
    "Result=7"
}
catch { "Result=10" }
