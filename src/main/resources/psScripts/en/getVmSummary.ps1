# Summary of the virtual machine whose Name is $VMUUID, in records Caption=Processor, Heartbeat,
# Memory, Virtual Machine and Hard Disk Image.
$w = @{Namespace = $ns; ComputerName = $computer; Credential = $cred}
$f = "SystemName='$VMUUID'"
foreach ($p in @(Get-WmiObject Msvm_Processor @w -Filter $f)) {
    "Caption=Processor"; "MaxClockSpeed=" + [int]$p.MaxClockSpeed; "LoadPercentage=" + [int]$p.LoadPercentage
}
foreach ($h in @(Get-WmiObject Msvm_HeartbeatComponent @w -Filter $f)) { "Caption=Heartbeat"; "StatusDescriptions=" + @($h.StatusDescriptions)[0] }
foreach ($m in @(Get-WmiObject Msvm_Memory @w -Filter $f | Select-Object -First 1)) { "Caption=Memory"; "NumberOfBlocks=" + $m.NumberOfBlocks }
foreach ($vm in @(Get-WmiObject Msvm_ComputerSystem @w -Filter "Name='$VMUUID'")) {
    $s = Get-WmiObject Msvm_VirtualSystemSettingData @w -Filter "InstanceID='Microsoft:$VMUUID'"
    "Caption=Virtual Machine"
    "Notes=" + ((@($s.Notes) -join ' ') -replace '\s+', ' ')
    "HealthState=" + [int]$vm.HealthState
    "OnTimeInMilliseconds=" + $vm.OnTimeInMilliseconds
}
foreach ($d in @(Get-WmiObject Msvm_LogicalDisk @w -Filter $f)) { "Caption=Hard Disk Image"; "NumberOfBlocks=" + $d.NumberOfBlocks; "BlockSize=" + $d.BlockSize }
