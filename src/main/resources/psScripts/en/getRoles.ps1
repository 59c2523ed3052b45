# One record per VMM user role, name first, with its permissions as permission_0..n-1.
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
foreach ($r in @(Get-SCUserRole -VMMServer $vmm)) {
    $perms = @($r.Permission)
    "name=" + $r.Name
    "description=" + ($r.Description -replace '\s+', ' ')
    "id=" + $r.ID
    "userRole=" + $r.UserRoleProfile
    "permCount=" + $perms.Count
    for ($i = 0; $i -lt $perms.Count; $i++) { "permission_$i=" + $perms[$i] }
}
