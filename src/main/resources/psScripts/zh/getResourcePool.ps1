# One record per instance of the class $wmiobject (Msvm_ResourcePool or
# Msvm_ResourceAllocationSettingData); Name only starts the record.
Get-WmiObject $wmiobject -Namespace $ns -ComputerName $computer -Credential $cred | ForEach-Object {
    "Name=" + $_.ElementName
    foreach ($p in 'Caption', 'InstanceID', 'Description', 'HealthState', 'ResourceType', 'ResourceSubType',
                   'AllocationUnits', 'Capacity', 'Reserved') { "$p=" + $_.$p }
}
