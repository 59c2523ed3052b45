# Hyper-V host discovery. Variables: $computer, $cred, $ns, $vmId (a VM GUID, or "" for every VM),
# $listVMs ("True" to list VMs). Prints the hosting computer system (the Msvm_ComputerSystem whose
# ElementName equals its Name) as the first Name= record, then one Name= record per VM.
$systems = Get-WmiObject -Namespace $ns -Class Msvm_ComputerSystem -ComputerName $computer -Credential $cred -ErrorAction Stop
$hostSystem = $systems | Where-Object { $_.ElementName -eq $_.Name } | Select-Object -First 1
if ($hostSystem -eq $null) { exit 1 }
$cs = Get-WmiObject -Class Win32_ComputerSystem -ComputerName $computer -Credential $cred
$os = Get-WmiObject -Class Win32_OperatingSystem -ComputerName $computer -Credential $cred
$ips = Get-WmiObject -Class Win32_NetworkAdapterConfiguration -Filter "IPEnabled = TRUE" -ComputerName $computer -Credential $cred | ForEach-Object { $_.IPAddress }
"Name=" + $hostSystem.Name
"ElementName=" + $hostSystem.ElementName
"Description=" + $hostSystem.Description
"EnabledState=" + $hostSystem.EnabledState
"Domain=" + $cs.Domain
"Version=" + $os.Version
"IPAddress=" + ($ips -join " ")
if ($listVMs -ne "True") { exit 0 }
$guests = @{}
Get-WmiObject -Namespace $ns -Class Msvm_KvpExchangeComponent -ComputerName $computer -Credential $cred | ForEach-Object { $guests[$_.SystemName] = $_.GuestIntrinsicExchangeItems }
foreach ($vm in ($systems | Where-Object { $_.Name -ne $hostSystem.Name -and ($vmId -eq "" -or $_.Name -eq $vmId) }))
{
    $items = @{}
    foreach ($item in $guests[$vm.Name])
    {
        $xml = [xml]$item
        $key = $xml.SelectSingleNode("/INSTANCE/PROPERTY[@NAME='Name']/VALUE")
        $data = $xml.SelectSingleNode("/INSTANCE/PROPERTY[@NAME='Data']/VALUE")
        if ($key -ne $null -and $data -ne $null) { $items[$key.InnerText] = $data.InnerText }
    }
    "Name=" + $vm.Name
    "ElementName=" + $vm.ElementName
    "Description=" + $vm.Description
    "EnabledState=" + $vm.EnabledState
    "OSName=" + $items["OSName"]
    "FQDN=" + $items["FullyQualifiedDomainName"]
}
exit 0
