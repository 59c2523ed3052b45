# One record per local and per mapped disk of the host, Name first.
$c = @{ComputerName = $computer; Credential = $cred}
Get-WmiObject Win32_LogicalDisk @c | ForEach-Object {
    "Name=" + $_.Name
    foreach ($p in 'Size', 'FreeSpace', 'FileSystem', 'DeviceID', 'DriveType') { "$p=" + $_.$p }
}
Get-WmiObject Win32_MappedLogicalDisk @c | ForEach-Object {
    "Name=" + $_.Name
    foreach ($p in 'Size', 'FreeSpace', 'FileSystem', 'ProviderName') { "$p=" + $_.$p }
}
