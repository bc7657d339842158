package com.drabefen.polli.cache;

import java.util.Date;

import org.json.JSONObject;

/**
 * One cached poll row. PostponeDate is null when no postponement is stored, and Answers is null
 * when none were saved.
 */
public class Poll {

    public JSONObject Body;
    public boolean Voted;
    public Date PostponeDate;
    public JSONObject Answers;

    public Poll(JSONObject body,
                boolean voted,
                Date postponeDate,
                JSONObject answers) {
        this.Body = body;
        this.Voted = voted;
        this.PostponeDate = postponeDate;
        this.Answers = answers;
    }
}
