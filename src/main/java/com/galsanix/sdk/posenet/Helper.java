/*
 * Checks one detected Person against the front or side capture pose, and picks one person out of
 * several detections. checkFront and checkSide run their checks in a fixed order in one of two
 * modes. With isEmpty false, they stop at the first failure and return {string resource id, short
 * key}, or {0, ""} when every check passes. With isEmpty true, they collect the resource id of
 * every failed check and return those ids as the array. pick keeps only persons passing isValid
 * and isHeightEnough, then prefers height, then score, then the smaller middle space.
 */
package com.galsanix.sdk.posenet;

import android.util.Log;

import com.galsanix.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class Helper {
    public static final String TAG = "Helper";

    /**
     * The check order sets which problem is reported in single-failure mode: position in frame,
     * arm angles, front stance, leg spacing, then face direction.
     */
    public static Object[] checkFront(Person p, boolean isEmpty) {
        List<Integer> failedMessageIds = new ArrayList<>();
        if (!p.isMiddle() || !p.isCenter()) {
            if (!isEmpty) {
                return new Object[]{R.string.pose_away_camera, "away_camera"};
            }
            failedMessageIds.add(R.string.pose_away_camera);
        }
        double left = p.leftArmDegree();
        double right = p.rightArmDegree();
        // Both arm degrees must lie in [25, 60]. For example, left 20 fails as arm_high and left
        // 70 fails as arm_low. List mode can report both only when one arm is below 25 and the
        // other is above 60.
        if (left < 25 || right < 25) {
            if (!isEmpty) {
                return new Object[]{R.string.pose_arm_high, "arm_high"};
            }
            failedMessageIds.add(R.string.pose_arm_high);
        }
        if (left > 60 || right > 60) {
            if (!isEmpty) {
                return new Object[]{R.string.pose_arm_low, "arm_low"};
            }
            failedMessageIds.add(R.string.pose_arm_low);
        }
        if (!p.isFrontStand()) {
            if (!isEmpty) {
                return new Object[]{R.string.pose_stand_front, "stand_front"};
            }
            failedMessageIds.add(R.string.pose_stand_front);
        }
        float leg = p.legsApartRatio();
        // A ratio below 0.5 reports leg_apart and one above 2 reports leg_closed; values from 0.5
        // to 2 pass. Because of the else-if, at most one of the two is reported.
        if (leg < 0.5) {
            if (!isEmpty) {
                return new Object[]{R.string.pose_leg_apart, "leg_apart"};
            }
            failedMessageIds.add(R.string.pose_leg_apart);
        } else if (leg > 2) {
            if (!isEmpty) {
                return new Object[]{R.string.pose_leg_closed, "leg_closed"};
            }
            failedMessageIds.add(R.string.pose_leg_closed);
        }
        if (!p.isFrontFace()) {
            if (!isEmpty) {
                return new Object[]{R.string.pose_look_camera, "look_camera"};
            }
            failedMessageIds.add(R.string.pose_look_camera);
        }
        // In list mode an empty array means every check passed; in single mode the {0, ""} pair
        // plays that role.
        if (isEmpty) {
            return failedMessageIds.toArray();
        }
        return new Object[]{0, ""};
    }

    public static Object[] checkSide(Person p, boolean isEmpty, boolean isLeft) {
        List<Integer> failedMessageIds = new ArrayList<>();
        if (!p.isCenter() || !p.isMiddle()) {
            if (!isEmpty) {
                return new Object[]{R.string.pose_away_camera, "away_camera"};
            }
            failedMessageIds.add(R.string.pose_away_camera);
        }
        if (!p.isArmDown()) {
            if (!isEmpty) {
                return new Object[]{R.string.pose_arm_drooped, "arm_drooped"};
            }
            failedMessageIds.add(R.string.pose_arm_drooped);
        }
        if (!p.isSideStand()) {
            if (!isEmpty) {
                return new Object[]{R.string.pose_stand_side, "stand_side"};
            }
            failedMessageIds.add(R.string.pose_stand_side);
        }
        // isLeft chooses which facing pair is checked. A wrong body direction reuses the
        // stand_side message, so list mode holds that id twice when isSideStand failed as well.
        if (isLeft) {
            if (!p.isFaceLeft()) {
                if (!isEmpty) {
                    return new Object[]{R.string.pose_stand_side, "stand_side"};
                }
                failedMessageIds.add(R.string.pose_stand_side);
            }
            if (!p.isSideFaceLeft()) {
                if (!isEmpty) {
                    return new Object[]{R.string.pose_look_ahead, "look_ahead"};
                }
                failedMessageIds.add(R.string.pose_look_ahead);
            }
        } else {
            if (!p.isFaceRight()) {
                if (!isEmpty) {
                    return new Object[]{R.string.pose_stand_side, "stand_side"};
                }
                failedMessageIds.add(R.string.pose_stand_side);
            }
            if (!p.isSideFaceRight()) {
                if (!isEmpty) {
                    return new Object[]{R.string.pose_look_ahead, "look_ahead"};
                }
                failedMessageIds.add(R.string.pose_look_ahead);
            }
        }
        if (isEmpty) {
            return failedMessageIds.toArray();
        }
        return new Object[] {0, ""};
    }

    public static Person pick(ArrayList<Person> persons) {
        // height starts at 0 and middleSpace at Float.MAX_VALUE, so the first eligible person with
        // a positive height is taken through the height branch.
        float score = 0f;
        float height = 0f;
        float middleSpace = Float.MAX_VALUE;
        Person pick = null;
        for (Person p: persons) {
            if (p.isValid() && p.isHeightEnough()) {
                float h = p.getHeight();
                Log.d(TAG, "height: " + height + ", " + h);
                // Heights within about 10% of the current pick count as a tie. With a current
                // height of 100, h = 112 wins outright (100.8 > 100), h = 85 is skipped (below
                // 90), and h = 95 goes on to the score comparison.
                if (h * 0.9 > height) {
                    pick = p;
                    height = h;
                } else if (h < height * 0.9) {
                    continue;
                } else {
                    float s = p.getScore();
                    Log.d(TAG, "score: " + score + ", " + s);
                    // Scores use the same rule against the stored score. With score 0.8, s = 0.85
                    // is neither enough to win (0.765) nor below 0.8, so the person with the
                    // smaller middle space wins; on equal middle space the earlier pick stays.
                    if (s * 0.9 > score) {
                        pick = p;
                        score = s;
                    } else if (s < score){
                        continue;
                    } else {
                        float m = p.getMiddleSpace();
                        Log.d(TAG, "middle space: " + middleSpace + ", " + m);
                        if (m < middleSpace) {
                            pick = p;
                            middleSpace = m;
                        }
                    }
                }
            }
        }
        // Null when the list is empty or no person passes isValid and isHeightEnough.
        return pick;
    }
}
