/*
 * Holds one history entry as plain package-visible fields that BaseActivity reads and writes
 * directly; nothing here checks them.
 */
package ui.Activities;

import tools.Enumerators.AppViewMode;

/**
 * A screen shown by BaseActivity, kept in its back history: the screen type and its two arguments.
 */
class FragmentInformation {
    AppViewMode fragmentType;
    Object arg1;
    Object arg2;

    FragmentInformation(AppViewMode fragmentType, Object arg1, Object arg2) {
        this.fragmentType = fragmentType;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}
