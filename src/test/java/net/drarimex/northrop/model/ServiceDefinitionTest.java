/*
 * Checks that sorting service definitions puts the ones with a numeric show order first, lowest
 * first, and the ones with a null or empty order after them.
 */
package net.drarimex.northrop.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ServiceDefinitionTest {

    @Test
    public void definitionsWithoutAShowOrderSortAfterTheOrderedOnes() {
        List<ServiceDefinition> list = new ArrayList<>();
        for (String[] nameAndOrder : new String[][]{{"B", "2"}, {"A", null}, {"C", "1"}, {"D", ""}}) {
            ServiceDefinition def = new ServiceDefinition();
            def.setDisplayName(nameAndOrder[0]);
            def.setShowOrder(nameAndOrder[1]);
            list.add(def);
        }
        Collections.sort(list);
        // C (order 1) comes before B (order 2), and A stays ahead of D as in the input, which the
        // stable Collections.sort keeps when the two compare equal.
        assertEquals(List.of("C", "B", "A", "D"),
                list.stream().map(ServiceDefinition::getDisplayName).collect(Collectors.toList()));
    }
}
