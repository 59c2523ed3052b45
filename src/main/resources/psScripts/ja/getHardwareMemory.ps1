# Host memory in the record VMName=SystemInfo (FreePhysicalMemory in KB), then one record per
# running virtual machine with its memory blocks (MB).
$c = @{ComputerName = $computer; Credential = $cred}
$cs = Get-WmiObject Win32_ComputerSystem @c
$os = Get-WmiObject Win32_OperatingSystem @c
"VMName=SystemInfo"
"TotalPhysicalMemory=" + $cs.TotalPhysicalMemory
"FreePhysicalMemory=" + $os.FreePhysicalMemory
"Caption=" + $os.Caption
"CDSVersion=" + $os.CSDVersion
$vms = Get-WmiObject Msvm_ComputerSystem -Namespace $ns @c -Filter "EnabledState=2" | Where-Object { $_.Name -ne $_.ElementName }
foreach ($vm in @($vms)) {
    "VMName=" + $vm.ElementName
    $m = Get-WmiObject Msvm_Memory -Namespace $ns @c -Filter "SystemName='$($vm.Name)'" | Select-Object -First 1
    "NumberOfBlocks=" + $m.NumberOfBlocks
}
