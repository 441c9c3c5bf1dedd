# Procs the spectrum windows' Java code evaluates, in their plainest form: there is no
# attribute panel or window list to refresh, and the clipboard copy carries no text.
namespace eval ::spectrum {}
namespace eval ::nv::spectrum::setup {}

# The attributes subcommand: there is no attribute panel to show.
proc ::spectrum::showAttrPanel {args} {}

# After a subcommand changed the active window's attributes.
proc ::spectrum::updateAttrPanel {args} {}

# "sync draw window" after the window's view changed: windows are not kept in step.
proc ::spectrum::sync {mode window args} {}

# The text put on the clipboard with a copied picture.
proc ::spectrum::getCopy {args} {return ""}

# After a window was deleted.
proc ::nv::spectrum::setup::fillWindowList {args} {}
