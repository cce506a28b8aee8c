/*
 * Defines a fixed set of computer-opponent personas and the rules that decide which ones the
 * player has unlocked. A static block fills a map keyed by persona id at class load. Callers look
 * personas up by id or list them sorted by id. Each persona's unlock condition drives two
 * switches. One builds a French message naming the requirement. The other compares a counter from
 * the activity-scoped LocalGameHistoryViewModel item against a threshold.
 */
package com.valrivio.joe.jambo.model;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.viewmodel.LocalGameHistoryViewModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Instances order by playerId alone, so sorting compares only ids and never names or other fields.
 */
public class CpuPersona implements Comparable<CpuPersona>{
    /**
     * Registry of every persona, filled once by the static block below; each key equals the
     * persona's own playerId.
     */
    private static final Map<String, CpuPersona> CPU_PERSONAS = new HashMap<>();

    public enum Gender {FEMALE, MALE}

    enum PlayingStyle {SAFE, RANDOM, WISE, CHEAT}

    /**
     * Each value other than NONE is paired with a counter and threshold in isUnlocked and a
     * message in getUnlockConditionMessage; a new value needs a case in both switches.
     */
    enum UnlockCondition {
        NONE,
        PLAY_80,
        PLAY_50,
        PLAY_120,
        WIN_30,
        WIN_75,
        KORA_30,
        KORA_75,
        DOUBLE_KORA_30
    }

    /**
     * Matches the map key of the only persona whose unlock condition is NONE.
     */
    private static final String DEFAULT_UNLOCKED_CPU_PERSONA_ID = "cpu_bazor";

    static {
        CPU_PERSONAS.put("cpu_bazor", new CpuPersona(
                "cpu_bazor", "Bazor", Gender.MALE,
                PlayingStyle.RANDOM, "avatars_09",
                UnlockCondition.NONE));
        CPU_PERSONAS.put("cpu_sheena", new CpuPersona(
                "cpu_sheena", "Sheena", Gender.FEMALE,
                PlayingStyle.SAFE, "avatar_024",
                UnlockCondition.PLAY_50));
        CPU_PERSONAS.put("cpu_franky", new CpuPersona(
                "cpu_franky", "Franky", Gender.MALE,
                PlayingStyle.SAFE, "avatar_016",
                UnlockCondition.PLAY_80));
        CPU_PERSONAS.put("cpu_babyd", new CpuPersona(
                "cpu_babyd", "Baby Don", Gender.FEMALE,
                PlayingStyle.RANDOM, "avatars_18",
                UnlockCondition.PLAY_120));
        CPU_PERSONAS.put("cpu_warboy", new CpuPersona(
                "cpu_warboy", "WarBoy", Gender.MALE,
                PlayingStyle.RANDOM, "avatars_01",
                UnlockCondition.WIN_30));
        CPU_PERSONAS.put("cpu_pepper", new CpuPersona(
                "cpu_pepper", "Petit Piment", Gender.FEMALE,
                PlayingStyle.RANDOM, "avatar_001",
                UnlockCondition.WIN_75));
        CPU_PERSONAS.put("cpu_ngono", new CpuPersona(
                "cpu_ngono", "Ma'a Ngono", Gender.FEMALE,
                PlayingStyle.RANDOM, "avatars_28",
                UnlockCondition.KORA_30));
        CPU_PERSONAS.put("cpu_kobayachi", new CpuPersona(
                "cpu_kobayachi", "Kobayachi", Gender.MALE,
                PlayingStyle.WISE, "avatar_005",
                UnlockCondition.KORA_75));
        CPU_PERSONAS.put("cpu_popol", new CpuPersona(
                "cpu_popol", "Popol", Gender.MALE,
                PlayingStyle.WISE, "avatar_059",
                UnlockCondition.DOUBLE_KORA_30));
    }

    /**
     * An unknown id returns a new placeholder with null gender and style but condition NONE, so
     * isUnlocked reports it unlocked and getUnlockConditionMessage returns null for it.
     */
    public static CpuPersona get(String playerId) {
        if(CPU_PERSONAS.containsKey(playerId)) return CPU_PERSONAS.get(playerId);
        else return new CpuPersona("unknown", "unknown", null, null, "unknown", UnlockCondition.NONE);
    }

    /**
     * Copies the map values and sorts them with compareTo; for example "cpu_babyd" comes before
     * "cpu_bazor" because 'b' sorts before 'z' at the first differing character.
     */
    public static CpuPersona[] getPersonas() {
        CpuPersona[] values = CPU_PERSONAS.values().toArray(new CpuPersona[0]);
        Arrays.sort(values);
        return values;
    }

    private String playerId; //player's id

    private String name;

    private Gender gender;

    private PlayingStyle playingStyle;

    private String avatarImageResName;

    private UnlockCondition unlockCondition;

    /**
     * Private, so only the static block and the fallback in get create instances.
     */
    private CpuPersona(String playerId, String name, Gender gender, PlayingStyle playingStyle, String avatarImageResName, UnlockCondition unlockCondition) {
        this.playerId = playerId;
        this.gender = gender;
        this.name = name;
        this.playingStyle = playingStyle;
        this.avatarImageResName = avatarImageResName;
        this.unlockCondition = unlockCondition;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getName() {
        return name;
    }

    public String getAvatarImageResName() {
        return avatarImageResName;
    }

    public Gender getGender() {
        return gender;
    }

    public PlayingStyle getPlayingStyle() {
        return playingStyle;
    }

    @Override
    public int compareTo(CpuPersona o) {
        return playerId.compareTo(o.playerId);
    }

    /**
     * Returns a drawable resource id chosen uniformly from four, not a name from the persona map.
     */
    public static int getKatikaAvatar() {
        int[] res = {R.drawable.avatar_011, R.drawable.katika_referee, R.drawable.katika_swagg, R.drawable.katika_corona};

        Random random = new Random();
        // nextInt(4) already yields 0 to 3, and the modulo leaves that value unchanged.
        int idx = random.nextInt(res.length) % res.length;

        return res[idx];
    }

    /**
     * Ids come in HashMap iteration order, unsorted, unlike getPersonas.
     */
    public static String[] getPersonasIds() {
        return CPU_PERSONAS.keySet().toArray(new String[]{});
    }

    /**
     * Returns null for NONE because the switch has no case for it, and also for ids missing from
     * the map.
     */
    public static String getUnlockConditionMessage(String cpuPlayerId) {
        CpuPersona persona = get(cpuPlayerId);
        String unlockMessage = null;
        switch(persona.unlockCondition) {
            case WIN_30:
                unlockMessage = "Vous devez remporter 30 parties pour débloquer " + persona.name;
                break;
            case WIN_75:
                unlockMessage = "Vous devez remporter 75 parties pour débloquer " + persona.name;
                break;
            case KORA_30:
                unlockMessage = "Vous devez remporter 30 parties par kora pour débloquer " + persona.name;
                break;
            case KORA_75:
                unlockMessage = "Vous devez remporter 75 parties par kora pour débloquer " + persona.name;
                break;
            case PLAY_50:
                unlockMessage = "Vous devez jouer 50 parties pour débloquer " + persona.name;
                break;
            case PLAY_80:
                unlockMessage = "Vous devez jouer 80 parties pour débloquer " + persona.name;
                break;
            case PLAY_120:
                unlockMessage = "Vous devez jouer 120 parties pour débloquer " + persona.name;
                break;
            case DOUBLE_KORA_30:
                unlockMessage = "Vous devez remporter 30 parties par double kora pour débloquer " + persona.name;
                break;
        }

        return unlockMessage;
    }

    /**
     * The view model is scoped to the given activity, so every call with the same activity reads
     * the same history item. That item is dereferenced for every condition except NONE.
     */
    public static boolean isUnlocked(String cpuPlayerId, FragmentActivity activity) {
        boolean unlocked = false;
        LocalGameHistoryItem localGHI = new ViewModelProvider(activity).get(LocalGameHistoryViewModel.class).getItem();
        UnlockCondition unlockCondition = get(cpuPlayerId).unlockCondition;
        // Each threshold is inclusive: with PLAY_50, mGamesAgainstMe of 49 gives false and 50
        // gives true.
        switch(unlockCondition) {
            case WIN_30:
                unlocked = localGHI.mLossesAgainstMe >= 30;
                break;
            case WIN_75:
                unlocked = localGHI.mLossesAgainstMe >= 75;
                break;
            case KORA_30:
                unlocked = localGHI.mKoraGivenByMe >= 30;
                break;
            case KORA_75:
                unlocked = localGHI.mKoraGivenByMe >= 75;
                break;
            case PLAY_50:
                unlocked = localGHI.mGamesAgainstMe >= 50;
                break;
            case PLAY_80:
                unlocked = localGHI.mGamesAgainstMe >= 80;
                break;
            case PLAY_120:
                unlocked = localGHI.mGamesAgainstMe >= 120;
                break;
            case DOUBLE_KORA_30:
                unlocked = localGHI.mDoubleKoraGivenByMe >= 30;
                break;
            case NONE:
                unlocked = true;
                break;
        }

        return unlocked;
    }

    /**
     * get hands out the instance stored in the map, so these setters change that persona for every
     * later caller.
     */
    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatarImageResName(String avatarImageResName) {
        this.avatarImageResName = avatarImageResName;
    }

    public static String getDefaultUnlockedPersonaId() {
        return DEFAULT_UNLOCKED_CPU_PERSONA_ID;
    }
}
