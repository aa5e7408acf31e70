/*
 * Holds one named password recipe and its flat text form for storage. The recipe has four enum
 * choices (which characters to take from a service, how to shift them, their case, where to place
 * them) and a reverse flag. createStringFromAlgorithm joins the six fields with semicolons.
 * getAlgorithmForString splits such a string and rebuilds the object through each enum's valueOf,
 * so both must keep the same field order.
 */
package sytezo.pwg.manager;

public class Algorithm
{

    private String name;
    private ChangeCharacters changeCharacters;
    private CharactersFromService charactersFromService;
    private PlaceCharacters placeCharacters;
    private GetCharacters getCharacters;
    private boolean reverseChars;

    /**
     * Parameter order differs from the stored text order: here PlaceCharacters comes before
     * GetCharacters, while the string keeps GetCharacters at index 3 and PlaceCharacters at index
     * 4.
     */
    public Algorithm(String name, CharactersFromService charactersFromService, ChangeCharacters changeCharacters, PlaceCharacters placeCharacters, GetCharacters getCharacters, boolean reverseChars)
    {
        this.name = name;
        this.changeCharacters = changeCharacters;
        this.charactersFromService = charactersFromService;
        this.placeCharacters = placeCharacters;
        this.getCharacters = getCharacters;
        this.reverseChars = reverseChars;
    }

    /**
     * Leaves every reference field null and reverseChars false. Serialized as is, the enum fields
     * print as "null", on which valueOf in getAlgorithmForString throws IllegalArgumentException.
     */
    public Algorithm()
    {

    }

    public boolean isReverseChars()
    {
        return reverseChars;
    }

    public void setReverseChars(boolean reverseChars)
    {
        this.reverseChars = reverseChars;
    }

    public PlaceCharacters getPlaceCharacters()
    {
        return placeCharacters;
    }

    public void setPlaceCharacters(PlaceCharacters placeCharacters)
    {
        this.placeCharacters = placeCharacters;
    }

    public ChangeCharacters getChangeCharacters()
    {
        return changeCharacters;
    }

    public void setChangeCharacters(ChangeCharacters changeCharacters)
    {
        this.changeCharacters = changeCharacters;
    }

    public CharactersFromService getCharactersFromService()
    {
        return charactersFromService;
    }

    public void setCharactersFromService(CharactersFromService charactersFromService)
    {
        this.charactersFromService = charactersFromService;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public GetCharacters getGetCharacters()
    {
        return getCharacters;
    }

    public void setGetCharacters(GetCharacters getCharacters)
    {
        this.getCharacters = getCharacters;
    }

    /**
     * Enums print as their constant names here, e.g. name "a", ALL, ADD_ONE, ALL_CAPS, IN_FRONT,
     * true gives "a;ALL;ADD_ONE;ALL_CAPS;IN_FRONT;true". The name must not contain a semicolon, or
     * every later field shifts on reading.
     */
    public static String createStringFromAlgorithm(Algorithm algorithm){
        return algorithm.getName() + ";" + algorithm.getCharactersFromService() + ";" + algorithm.getChangeCharacters() + ";" + algorithm.getGetCharacters() + ";" + algorithm.getPlaceCharacters() + ";" + algorithm.isReverseChars();
    }

    /**
     * Each of these readers splits the whole string again and picks one index; a string with too
     * few parts throws ArrayIndexOutOfBoundsException rather than returning null.
     */
    public static String getNameFromAlgorithmString(String algorithmString){
        return algorithmString.split(";")[0];
    }

    public static String getCharactersFromServiceFromAlgorithmString(String algorithmString){
        return algorithmString.split(";")[1];
    }

    public static String getChangeCharactersFromAlgorithmString(String algorithmString){
        return algorithmString.split(";")[2];
    }

    public static String getGetCharactersFromAlgorithmString(String algorithmString){
        return algorithmString.split(";")[3];
    }

    public static String getPlaceCharactersFromAlgorithmString(String algorithmString){
        return algorithmString.split(";")[4];
    }

    /**
     * The result is still text; getAlgorithmForString turns it into a boolean with
     * Boolean.valueOf, which yields true only for "true" in any letter case.
     */
    public static String getCharsReverseFromAlgorithmString(String algorithmString){
        return algorithmString.split(";")[5];
    }

    public static Algorithm getAlgorithmForString(String algorithmString){
        // Guards only against short strings, and parts past the sixth are ignored. split drops
        // trailing empty strings, so "a;ALL;ADD_ONE;ALL_CAPS;IN_FRONT;" has five parts and returns
        // null. A part naming no enum constant makes valueOf throw IllegalArgumentException.
        if (algorithmString.split(";").length < 6){
            return null;
        }
        // Arguments follow the constructor's order, so index 4 fills the PlaceCharacters slot and
        // index 3 the GetCharacters slot.
        return new Algorithm(getNameFromAlgorithmString(algorithmString),
                CharactersFromService.valueOf(getCharactersFromServiceFromAlgorithmString(algorithmString)),
                ChangeCharacters.valueOf(getChangeCharactersFromAlgorithmString(algorithmString)),
                PlaceCharacters.valueOf(getPlaceCharactersFromAlgorithmString(algorithmString)),
                GetCharacters.valueOf(getGetCharactersFromAlgorithmString(algorithmString)),
                Boolean.valueOf(getCharsReverseFromAlgorithmString(algorithmString)));
    }

    /**
     * Each constant's value string equals its own name, so getValue and the stored text agree.
     * Renaming a constant in any of these enums makes strings saved with the old name fail in
     * valueOf.
     */
    public enum GetCharacters
    {
        AS_ENTERED("AS_ENTERED"),
        ALL_CAPS("ALL_CAPS"),
        ALL_LOW("ALL_LOW");

        private final String value;

        GetCharacters(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    public enum PlaceCharacters
    {
        BETWEEN_EVERY_CHAR("BETWEEN_EVERY_CHAR"),
        IN_FRONT("IN_FRONT"),
        AT_BACK("AT_BACK"),
        IN_MIDDLE("IN_MIDDLE"),
        IN_FRONT_AT_BACK("IN_FRONT_AT_BACK"),
        IN_FRONT_IN_MIDDLE("IN_FRONT_IN_MIDDLE"),
        IN_FRONT_AT_BACK_IN_MIDDLE("IN_FRONT_AT_BACK_IN_MIDDLE"),
        AT_BACK_IN_MIDDLE("AT_BACK_IN_MIDDLE");

        private final String value;

        PlaceCharacters(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    public enum ChangeCharacters
    {
        NOTHING("NOTHING"),
        ADD_ONE("ADD_ONE"),
        ADD_TWO("ADD_TWO"),
        ADD_THREE("ADD_THREE"),
        SUB_ONE("SUB_ONE"),
        SUB_TWO("SUB_TWO"),
        SUB_THREE("SUB_THREE");

        private final String value;

        ChangeCharacters(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    public enum CharactersFromService
    {
        ALL("ALL"),
        FIRST_TWO("FIRST_TWO"),
        FIRST_THREE("FIRST_THREE"),
        LAST_TWO("LAST_TWO"),
        LAST_THREE("LAST_THREE"),
        FIRST_TWO_LAST_TWO("FIRST_TWO_LAST_TWO"),
        FIRST_THREE_LAST_THREE("FIRST_THREE_LAST_THREE"),
        FIRST_TWO_LAST_THREE("FIRST_TWO_LAST_THREE"),
        FIRST_THREE_LAST_TWO("FIRST_THREE_LAST_TWO");

        private final String value;

        CharactersFromService(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

}
