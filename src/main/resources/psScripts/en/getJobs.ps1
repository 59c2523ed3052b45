# One record Title=0 per VMM job started after $filDate ("MM/dd/yyyy HH:mm:ss", or the text
# $(get-Date) for now); times in the same form.
$vmm = Get-SCVMMServer -ComputerName $computer -Credential $cred
if ($filDate -eq '$(get-Date)') { $since = Get-Date } else { $since = [datetime]$filDate }
Get-SCJob -VMMServer $vmm -All | Where-Object { $_.StartTime -gt $since } | ForEach-Object {
    "Title=0"
    foreach ($p in 'Name', 'ResultName', 'Status', 'Owner') { "$p=" + $_.$p }
    "StartTime=$($_.StartTime)"
    "EndTime=$($_.EndTime)"
}
