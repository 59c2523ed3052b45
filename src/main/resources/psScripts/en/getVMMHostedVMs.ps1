# One record Host=<name> per host of the VMM server, with its virtual machines as
# "<i> VMId/Name/Description/Status/OSName/ComputerName".
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
foreach ($h in @(Get-SCVMHost -VMMServer $vmm)) {
    $vms = @(Get-SCVirtualMachine -VMHost $h)
    "Host=" + $h.Name
    "VMCount=" + $vms.Count
    for ($i = 0; $i -lt $vms.Count; $i++) {
        $v = $vms[$i]
        "$i VMId=" + $v.VMId
        "$i Name=" + $v.Name
        "$i Description=" + ($v.Description -replace '\s+', ' ')
        "$i Status=" + $v.Status
        "$i OSName=" + $v.OperatingSystem
        "$i ComputerName=" + $v.ComputerName
    }
}
