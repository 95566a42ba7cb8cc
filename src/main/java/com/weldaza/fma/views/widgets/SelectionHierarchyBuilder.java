package com.weldaza.fma.views.widgets;

import com.weldaza.fma.model.Gym;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the country, state and studio levels of the studio picker from the owner's gyms. Each
 * level is sorted by name; a studio item carries its Gym as tag.
 */
public class SelectionHierarchyBuilder {

    public static List<SelectionItem> buildSelectionHierarchy(List<Gym> gyms) {
        Map<String, Map<String, Map<String, Gym>>> countries = new TreeMap<String, Map<String, Map<String, Gym>>>();
        for (Gym gym : gyms) {
            String country = gym.getCountry() != null ? gym.getCountry() : "";
            String state = gym.getState() != null ? gym.getState() : "";
            Map<String, Map<String, Gym>> states = countries.get(country);
            if (states == null) {
                states = new TreeMap<String, Map<String, Gym>>();
                countries.put(country, states);
            }
            Map<String, Gym> studios = states.get(state);
            if (studios == null) {
                studios = new TreeMap<String, Gym>();
                states.put(state, studios);
            }
            // The id keeps two studios of the same name apart.
            studios.put((gym.getStudio() != null ? gym.getStudio() : "") + "\u0000" + gym.getId(), gym);
        }
        List<SelectionItem> countryItems = new ArrayList<SelectionItem>();
        for (Map.Entry<String, Map<String, Map<String, Gym>>> country : countries.entrySet()) {
            SelectionItem countryItem = new SelectionItem(country.getKey(), null);
            for (Map.Entry<String, Map<String, Gym>> state : country.getValue().entrySet()) {
                SelectionItem stateItem = new SelectionItem(state.getKey(), null);
                for (Gym gym : state.getValue().values()) {
                    stateItem.getChildren().add(new SelectionItem(gym.getStudio(), gym));
                }
                countryItem.getChildren().add(stateItem);
            }
            countryItems.add(countryItem);
        }
        return countryItems;
    }
}
