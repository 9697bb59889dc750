package net.drarimex.northrop.model;

/**
 * One tab of the dynamic menu, parsed by Gson from GetDynaMenuDefinition. Tabs sort by showOrder.
 * Field names are the JSON names.
 */
public class HomeTab implements Comparable<HomeTab> {

    private String type;
    private String name;
    private int showOrder;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getShowOrder() {
        return showOrder;
    }

    @Override
    public int compareTo(HomeTab other) {
        return Integer.compare(showOrder, other.showOrder);
    }
}
