# Prints the language of the host's Windows as a decimal LCID (1033 en, 1041 ja, 2052 zh).
Get-WmiObject Win32_OperatingSystem -ComputerName $computer -Credential $cred | ForEach-Object { "Locale=" + $_.OSLanguage }
