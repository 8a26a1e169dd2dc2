package ncase.util;

/** A component that opens menus, closed when popups are collapsed. */
public interface MenuGenerator
{
    void collapseMenu();
}
