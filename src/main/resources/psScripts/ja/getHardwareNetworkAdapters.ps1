# One record per IP-enabled network adapter of the host; IPAddress lists IPv4 before IPv6.
$c = @{ComputerName = $computer; Credential = $cred}
foreach ($cfg in @(Get-WmiObject Win32_NetworkAdapterConfiguration @c -Filter "IPEnabled=True")) {
    $n = Get-WmiObject Win32_NetworkAdapter @c -Filter "DeviceID='$($cfg.Index)'"
    "Name=" + $n.Name
    "Description=" + $cfg.Description
    "MACAddress=" + $cfg.MACAddress
    "IPAddress=" + ($cfg.IPAddress -join ' ')
    foreach ($p in 'Speed', 'NetConnectionID', 'NetConnectionStatus') { "$p=" + $n.$p }
}
