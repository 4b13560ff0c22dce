package database.data;

/**
 * A glossary entry: a word, its acronym (may be empty) and its explanation (HTML).
 */
public class Glossary {
    private String word;
    private String acronym;
    private String explanation;

    public Glossary(String word, String acronym, String explanation) {
        this.word = word;
        this.acronym = acronym;
        this.explanation = explanation;
    }

    public String getWord() {
        return word;
    }

    public String getAcronym() {
        return acronym;
    }

    public String getExplanation() {
        return explanation;
    }
}
