# Host summary in records Title=0 (computer), 1 (operating system), 2 (each processor), 3 (host
# system), 4 (VM count), 5 (NIC count), 6 (VMM agent), 7 (each disk), 8 (each mapped disk),
# 9 (each virtual switch).
$c = @{ComputerName = $computer; Credential = $cred}
$w = @{Namespace = $ns} + $c
$switchClass = if ($ns -like '*v2') { 'Msvm_VirtualEthernetSwitch' } else { 'Msvm_VirtualSwitch' }
$cs = Get-WmiObject Win32_ComputerSystem @c
$os = Get-WmiObject Win32_OperatingSystem @c
$systems = Get-WmiObject Msvm_ComputerSystem @w
"Title=0"
foreach ($p in 'TotalPhysicalMemory', 'SystemType', 'Manufacturer', 'Model', 'NumberOfProcessors',
               'NumberOfLogicalProcessors', 'Domain') { "$p=" + $cs.$p }
"Title=1"
foreach ($p in 'FreePhysicalMemory', 'Caption', 'CSDVersion') { "$p=" + $os.$p }
foreach ($cpu in @(Get-WmiObject Win32_Processor @c)) {
    "Title=2"; "MaxClockSpeed=" + [int]$cpu.MaxClockSpeed; "LoadPercentage=" + [int]$cpu.LoadPercentage; "Name=" + $cpu.Name
}
foreach ($h in @($systems | Where-Object { $_.Name -eq $_.ElementName })) {
    "Title=3"; "ElementName=" + $h.ElementName; "Caption=" + $h.Caption; "EnabledState=" + [int]$h.EnabledState
}
"Title=4"; "NumberOfVms=" + @($systems | Where-Object { $_.Name -ne $_.ElementName }).Count
"Title=5"; "NumberOfNics=" + @(Get-WmiObject Win32_NetworkAdapterConfiguration @c -Filter "IPEnabled=True").Count
$agent = Get-WmiObject Win32_Product @c -Filter "Caption='Microsoft System Center Virtual Machine Manager Agent (x64)'"
"Title=6"; "Version=" + $agent.Version
foreach ($d in @(Get-WmiObject Win32_LogicalDisk @c)) { "Title=7"; "Name=" + $d.Name; "Size=" + $d.Size; "FreeSpace=" + $d.FreeSpace }
foreach ($d in @(Get-WmiObject Win32_MappedLogicalDisk @c)) { "Title=8"; "Name=" + $d.Name; "Size=" + $d.Size; "FreeSpace=" + $d.FreeSpace }
foreach ($s in @(Get-WmiObject $switchClass @w)) { "Title=9"; "ElementName=" + $s.ElementName }
