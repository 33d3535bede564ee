package ru.obrotec.tsd

// Lets only one button-triggered send run at a time until recover() is called.
class ManualSendGate {
    private var active = false
    @Synchronized fun start(button: Boolean): Boolean {
        // Non-button requests are refused outright and never mark the gate active.
        if (!button || active) return false
        active = true
        return true
    }
    @Synchronized fun recover() { active = false }
}
