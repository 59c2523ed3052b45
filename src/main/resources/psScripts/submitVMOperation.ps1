# Asks the VM whose Name (id) is $name for state $newState and prints Result=<end state of the
# job> (7 = completed) or the error code RequestStateChange returned.
$w = @{Namespace = $ns; ComputerName = $computer; Credential = $cred}
$vm = Get-WmiObject Msvm_ComputerSystem @w -Filter "Name='$name'"
$r = $vm.RequestStateChange($newState)
$state = $r.ReturnValue
if ($state -eq 0) { $state = 7 }
if ($state -eq 4096) {
    $id = $r.Job.Split('"')[1]
    do {
        Start-Sleep -Seconds 1
        $job = Get-WmiObject Msvm_ConcreteJob @w -Filter "InstanceID='$id'"
    } while ($job.JobState -ge 2 -and $job.JobState -le 4)
    $state = $job.JobState
}
"Result=$state"
