# Record Title=0 with the network adapters of the Hyper-V host $VM_Host as
# "<i> Name/MaxBandwidth (Mbit/s)/ID/ConnectionState/MacAddress/IPAddress (comma list)".
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
$nics = @(Get-SCVMHostNetworkAdapter -VMHost (Get-SCVMHost -VMMServer $vmm -ComputerName $VM_Host))
"Title=0"
"NicCount=" + $nics.Count
for ($i = 0; $i -lt $nics.Count; $i++) {
    $n = $nics[$i]
    "$i Name=" + $n.Name
    "$i MaxBandwidth=" + [int]$n.MaxBandwidth
    "$i ID=" + $n.ID
    "$i ConnectionState=" + $n.ConnectionState
    "$i MacAddress=" + $n.MacAddress
    "$i IPAddress=" + (@($n.IPAddresses) -join ',')
}
