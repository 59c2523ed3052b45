# Port of the host's virtual machine connection listener.
Get-WmiObject Msvm_TerminalServiceSettingData -Namespace $ns -ComputerName $computer -Credential $cred |
    ForEach-Object { "ListenerPort=" + $_.ListenerPort }
