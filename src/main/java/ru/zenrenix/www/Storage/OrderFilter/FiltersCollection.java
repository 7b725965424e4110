/*
 * Named order-filter collection that adds an integer system type to the base collection. The type
 * is checked against Enums.CollectionType to tell system collections from user ones.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import java.io.Serializable;

import ru.zenrenix.www.misc.Enums;

public class FiltersCollection extends OrderFiltersCollection implements Serializable
{
    public int systemType;

    public FiltersCollection(String name) {
        this(name, 0);
    }

    public FiltersCollection(String name, int systemType) {
        super(name);
        this.systemType = systemType;
    }

    /**
     * Compares names only, so two collections with different system types are still equal.
     */
    @Override
    public boolean equals(Object o) {
        return getName().equals(((FiltersCollection) o).getName());
    }

    public boolean isSystem() {
        return systemType == Enums.CollectionType.System.getNumber();
    }

    public void setUserType() {
        systemType = Enums.CollectionType.User.getNumber();
    }
}
