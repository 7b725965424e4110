/*
 * Holds a mutable list of order items for one park id, with lookup by id or index, removal,
 * sorting and checks for new or changed orders against a freshly received list. sort picks a
 * comparator: for parkId of -1 or more it orders by distance or by source time according to the
 * server setting, placing OEC orders after the rest, and otherwise it sorts by ascending source
 * time. isHasNewUnConfirmed and isChanged rely on ArrayList.contains, so they depend on
 * OrderListItem.equals. The underlying ArrayList is shared by reference through the constructor,
 * getList and setList, and clone copies only that reference.
 */
package ru.zenrenix.www;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.zenrenix.www.utils.Logger;

public class OrderList implements java.io.Serializable, Cloneable
{
    private static class SortBySourceTime implements Comparator<OrderListItem>
    {
        boolean inAscendingly = false;

        /**
         * @param inAscendingly сортировка по возрастанию (true)
         */
        SortBySourceTime(boolean inAscendingly)
        {
            this.inAscendingly = inAscendingly;
        }

        @Override
        public int compare(OrderListItem one, OrderListItem two)
        {
            int result = 1;

            if (one.sourceTime == two.sourceTime)
            {
                result = 0;
            }
            else if (one.sourceTime > two.sourceTime)
            {
                if (!inAscendingly)
                {
                    result = -1;
                }
            }
            else
            {
                if (!inAscendingly)
                {
                    result = 1;
                }
                else
                {
                    result = -1;
                }
            }

            return result;
        }
    }

    private static class SortByFinishTime implements Comparator<OrderListItem>
    {
        boolean inAscendingly = false;

        /**
         * @param inAscendingly сортировка по возрастанию (true)
         */
        SortByFinishTime(boolean inAscendingly)
        {
            this.inAscendingly = inAscendingly;
        }

        @Override
        public int compare(OrderListItem one, OrderListItem two)
        {
            int result = 1;

            if (one.finishTime == two.finishTime)
            {
                result = 0;
            }
            else if (one.finishTime > two.finishTime)
            {
                if (!inAscendingly)
                {
                    result = -1;
                }
            }
            else
            {
                if (!inAscendingly)
                {
                    result = 1;
                }
                else
                {
                    result = -1;
                }
            }

            return result;
        }
    }

    private static class SortByType implements Comparator<OrderListItem>
    {
        @Override
        public int compare(OrderListItem one, OrderListItem two)
        {
            int result;

            if ((one.sourceTime >= 0) && (two.sourceTime >= 0))
            {
                result = sortByOEC(one, two);
                if (result == 0)
                {
                    if (one.sourceTime > two.sourceTime)
                    {
                        result = 1;
                    }
                    else if (one.sourceTime == two.sourceTime)
                    {
                        result = 0;
                    }
                    else
                    {
                        result = -1;
                    }
                }
            }
            else if ((one.sourceTime >= 0) && (two.sourceTime < 0))
            {
                result = -1;
            }
            else if ((one.sourceTime < 0) && (two.sourceTime >= 0))
            {
                result = 1;
            }
            else
            {
                result = sortByOEC(one, two);
            }

            return result;
        }
    }

    private static class SortByDistance implements Comparator<OrderListItem>
    {
        @Override
        public int compare(OrderListItem one, OrderListItem two)
        {
            int result;

            if ((one.distFromCrew >= 0) && (two.distFromCrew >= 0))
            {
                result = sortByOEC(one, two);
                if (result == 0)
                {
                    if (one.distFromCrew > two.distFromCrew)
                    {
                        result = 1;
                    }
                    else if (one.distFromCrew == two.distFromCrew)
                    {
                        result = 0;
                    }
                    else
                    {
                        result = -1;
                    }
                }
            }
            else if ((one.distFromCrew >= 0) && (two.distFromCrew < 0))
            {
                result = -1;
            }
            else if ((one.distFromCrew < 0) && (two.distFromCrew >= 0))
            {
                result = 1;
            }
            else
            {
                result = sortByOEC(one, two);
            }

            return result;
        }
    }

    protected ArrayList<OrderListItem> list = new ArrayList<OrderListItem>();
    /**
     * Stays 0 when built from an existing list, so sort takes the comparator branch for such
     * lists.
     */
    private int parkId = 0;

    public OrderList(int parkId)
    {
        this.parkId = parkId;
    }

    /**
     * Keeps the caller's list object itself, so later changes on either side are visible to both.
     */
    public OrderList(ArrayList<OrderListItem> list)
    {
        this(0);
        this.list = list;
    }

    public ArrayList<OrderListItem> getList()
    {
        return list;
    }

    public void setList(@NotNull ArrayList<OrderListItem> list)
    {
        this.list = list;
    }

    public int getParkId()
    {
        return parkId;
    }

    /**
     * Returns the first item with that id, or null when none matches.
     */
    public OrderListItem getByID(int id)
    {
        for (OrderListItem i : list)
        {
            if (i.id == id)
            {
                return i;
            }
        }
        return null;
    }

    /**
     * An out-of-range index, including a negative one, yields null instead of throwing.
     */
    public OrderListItem getByIndex(int index)
    {
        if ((index >= 0) && (index < list.size()))
        {
            return list.get(index);
        }
        else
        {
            return null;
        }
    }

    public void add(OrderListItem order)
    {
        list.add(order);
    }

    /**
     * Removes only the first item with that id and stops; an id that is not present leaves the
     * list unchanged.
     */
    public void remove(int id)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).id == id)
            {
                list.remove(i);
                return;
            }
        }
    }

    public boolean isExist(int id)
    {
        for (OrderListItem o : list)
        {
            if (o.id == id)
            {
                return true;
            }
        }

        return false;
    }

    public boolean isEmpty()
    {
        return list.size() == 0;
    }

    /**
     * True as soon as newList holds an item that is absent from the current list and for which
     * isNone is true; an empty newList gives false.
     */
    boolean isHasNewUnConfirmed(ArrayList<OrderListItem> newList)
    {
        for (OrderListItem o : newList)
        {
            boolean found = list.contains(o);
            if (!found && o.isNone())
            {
                return true;
            }
        }

        return false;
    }

    public int size()
    {
        return list.size();
    }

    /**
     * Returns the index of the first item for which isConfirmed, isUnConfirmed and isCancelledDrv
     * are all false, or -1 if there is no such item.
     */
    int getUnConfirmedIndex()
    {
        for (int i = 0; i < list.size(); i++)
        {
            OrderListItem o = list.get(i);
            if (!o.isConfirmed() && !o.isUnConfirmed() && !o.isCancelledDrv())
            {
                return i;
            }
        }

        return -1;
    }

    @Nullable
    public OrderListItem getUnConfirmed()
    {
        int index = getUnConfirmedIndex();
        return (index != -1) ? list.get(index) : null;
    }

    void sort()
    {
        // Park ids below -1 skip the server setting and always sort by ascending source time.
        if (parkId >= -1)
        {
            Comparator<OrderListItem> comparator;
            if (ServerSettings.isSortedByDistance())
            {
                comparator = new SortByDistance();
            }
            else
            {
                comparator = new SortByType();
            }

            Collections.sort(list, comparator);
        }
        else
        {
            sortBySourceTime(true);
        }
    }

    public void sortByFinishTime(boolean inAscendingly)
    {
        Comparator<OrderListItem> comparator = new SortByFinishTime(inAscendingly);
        Collections.sort(list, comparator);
    }

    private void sortBySourceTime(boolean inAscendingly)
    {
        Comparator<OrderListItem> comparator = new SortBySourceTime(inAscendingly);
        Collections.sort(list, comparator);
    }

    public void clear()
    {
        list.clear();
    }

    /**
     * True if newList has any item the current list lacks, or the current list has an item missing
     * from newList that is not in banned. Example: list {A,B} and newList {A} give false when
     * banned holds B and true when banned is empty.
     */
    boolean isChanged(@NotNull ArrayList<OrderListItem> newList, @NotNull ArrayList<OrderListItem> banned)
    {
        // список забаненных заказов очищается после каждого сравнения
        for (OrderListItem o : newList)
        {
            if (!list.contains(o))
            {
                banned.clear();
                return true;
            }
        }

        boolean changed = false;
        for (OrderListItem o : list)
        {
            if (!newList.contains(o) && !banned.contains(o))
            {
                changed = true;
                break;
            }
        }

        banned.clear();
        return changed;
    }

    /**
     * метод сортировки OEC заказов один из методов сравнения
     * OEC заказов идут после всех остальных
     */
    private static int sortByOEC(OrderListItem one, OrderListItem two)
    {
        // Gives 1 when only one is OEC, -1 when only two is OEC, and 0 when both or neither are,
        // so OEC orders sort after the rest. The non-short-circuit & yields the same value as &&
        // here.
        return (one.isOECOrder() && !two.isOECOrder()) ? 1 : (((one.isOECOrder() & two.isOECOrder()) || (!one.isOECOrder() & !two.isOECOrder())) ? 0 : -1);
    }

    @Override
    @Nullable
    public OrderList clone()
    {
        OrderList copy = null;
        try
        {
            // Object.clone is shallow, so the copy shares the same ArrayList and items; if the
            // exception is caught, it is logged and null is returned.
            copy = (OrderList) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            Logger.error(e);
        }
        return copy;
    }
}
