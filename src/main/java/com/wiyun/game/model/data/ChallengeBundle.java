/*
 * Pairs a challenge definition with its challenge, both read from one JSON object, and keeps a
 * list of user summaries that are added afterwards.
 */
package com.wiyun.game.model.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 挑战，挑战定义，用户挑战结果。
 */
public class ChallengeBundle {
    private ChallengeDefinition definition;
    private Challenge challenge;
    /**
     * Starts empty, and parse never fills it, so users arrive only through addUser.
     */
    private List<ChallengeSummary> users = new ArrayList<ChallengeSummary>();

    /**
     * 从json解析challenge bundle对象。
     *
     * @param dict the json java object
     * @return the java instance
     */
    public static ChallengeBundle parse(JSONObject dict) {
        // Both parts read the same JSON object: the definition needs definition_id and app_id, and
        // the challenge needs id. If either part is missing, the whole bundle is null.
        ChallengeDefinition definition = ChallengeDefinition.parseDefinitionAlias(dict);
        if (definition != null) {
            Challenge challenge = Challenge.parseDefault(dict);
            if (challenge != null) {
                ChallengeBundle b = new ChallengeBundle();
                b.setDefinition(definition);
                b.setChallenge(challenge);
                return b;
            }
        }
        return null;
    }

    /**
     * 设置对应的挑战定义
     *
     * @param definition
     */
    public void setDefinition(ChallengeDefinition definition) {
        this.definition = definition;
    }

    /**
     * 设置挑战
     *
     * @param challenge
     */
    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    public void addUser(ChallengeSummary user) {
        users.add(user);
    }
}
