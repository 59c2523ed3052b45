# Reboots the host $computer through Win32_OperatingSystem: Reboot() for a soft reboot, or
# Win32Shutdown($newState) when the caller sets $newState (6 = forced reboot). Prints
# "ReturnValue : <n>" (0 = started).
$os = Get-WmiObject Win32_OperatingSystem -ComputerName $computer -Credential $cred -EnableAllPrivileges
if ($newState) { $r = $os.Win32Shutdown([int]$newState) } else { $r = $os.Reboot() }
"ReturnValue : " + $r.ReturnValue
