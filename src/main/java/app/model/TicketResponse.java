/*
 * Turns the "tickets" array of a response into a list of Ticket in array order. The list starts
 * empty, so a missing key gives an empty list, and an element that is not an object keeps only the
 * tickets before it.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketResponse extends ApiModel {

    private List<Ticket> tickets = new ArrayList<>();

    public TicketResponse() {

    }

    public TicketResponse(JSONObject jsonObject) {

        try {
            if (jsonObject.has("tickets")) {
                JSONArray jsonArray = jsonObject.getJSONArray("tickets");
                for (int i = 0; i < jsonArray.length(); i++) {
                    tickets.add(new Ticket(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public List<Ticket> getTickets() {
        return tickets;
    }
}
