# Dataset parameter files and the peak panel's procs, sourced when DatasetExt loads.
# A parameter file sits beside its data file, with the extension replaced by ".par". Each line
# is an nv_dataset subcommand without the dataset name ("sw 1 5000.0", "title {a title}");
# Dataset.writeHeader writes it and readNVParFile applies it after every open.

namespace eval ::nv::data::io::nvj {}

proc ::nv::data::io::nvj::readNVParFile {dataFile dataset args} {
    set parFile [file rootname $dataFile].par
    if {![file exists $parFile]} {
        return
    }
    set f [open $parFile r]
    set lines [split [read $f] \n]
    close $f
    foreach line $lines {
        if {[string trim $line] ne ""} {
            eval [list nv_dataset [lindex $line 0] $dataset] [lrange $line 1 end]
        }
    }
}

# "nv_peak panel ?peak?": the panel keeps the peak specifier set last ("" before any).
set ::NvPeakPanelPeak ""

proc NvPeakSetPeak {spec} {
    set ::NvPeakPanelPeak $spec
}

proc NvPeakGetPeak {} {
    return $::NvPeakPanelPeak
}
