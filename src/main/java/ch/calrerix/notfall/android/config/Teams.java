/*
 * Holds the ordered, read-only list of teams parsed from a JSON array, with lookups by filter
 * value and by id.
 */
package ch.calrerix.notfall.android.config;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Corresponds to an element in a {@link NotfallConfig}.
 */
public class Teams {

    private List<Team> teams;

    public Teams(JsonNode teamsNode, I18NHelper i18NHelper) {
        if(i18NHelper == null) throw new IllegalStateException("I18NHelper instance expected.");
        // A missing or non-array node is rejected, and any team that fails to parse aborts the
        // whole list.
        if(teamsNode == null || !teamsNode.isArray()) {
            throw new IllegalArgumentException("Teams must be an array node");
        }

        List<Team> tempTeams = new ArrayList<>(teamsNode.size());
        for(JsonNode teamNode : teamsNode) {
            tempTeams.add(new Team(teamNode, i18NHelper));
        }
        this.teams = Collections.unmodifiableList(tempTeams);
    }

    public List<Team> getTeams() {
        return teams;
    }

    /**
     * Returns a new list, possibly empty, holding the teams whose filter equals filterId in their
     * original order. Example: for filters 1, 2, 1 and filterId 1, the first and third teams are
     * returned.
     */
    public List<Team> getTeamsFiltered(int filterId) {
        List<Team> result = new ArrayList<>(teams.size());
        for(Team team : teams) {
            if(filterId == team.getFilter()) {
                result.add(team);
            }
        }
        return result;
    }

    /**
     * Linear search that returns the first team with this id, or null when none matches; with
     * duplicate ids the earliest team wins.
     */
    public Team getTeamForId(long teamId) {
        for(Team team : teams) {
            if(team.getId() == teamId) {
                return team;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Teams{" +
                "teams=" + teams +
                '}';
    }




}
