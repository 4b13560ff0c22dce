/*
 * Shows one glossary entry as a list cell: the word with its acronym if any, an optional separator
 * and an HTML explanation. setup fills the views, and setTextViewHTML swaps every link in the
 * explanation for a span whose tap goes to handleLinkClicked. That method pulls a word out of the
 * link and asks the glossary fragment of the BaseActivity instance to show it, instead of the
 * default URL handling.
 */
package ui.CustomView;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brinovik.brinovik.R;

import database.data.Glossary;

import libraries.ListViews.AmazingListView.CellBase;

import ui.Activities.BaseActivity;

public class CellGlossary extends CellBase {
	private TextView TextView_Word_Title;
	private TextView TextView_Content;
    private View viewSeparator;
    
    /**
     * The entry last bound by setup.
     */
    public Glossary word;
	
    public int currentTextScaleFactor;
    
	public CellGlossary(Context context) {
		super(context);

	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    view = inflater.inflate(R.layout.cell_glossary, this, true);
	    
		if(!this.isInEditMode()){
		    TextView_Word_Title = (TextView) findViewById(R.id.TextView_Glossary_Word);
		    viewSeparator = findViewById(R.id.cell_seperator);
		    TextView_Content = (TextView) findViewById(R.id.TextView_Glossary_Explanation);
		}
	}
	
	/**
	 * getSpans returns an array snapshot, so removing and adding spans inside the loop does not
	 * disturb the iteration. Each replacement keeps the original start, end and flags. The
	 * LinkMovementMethod is what lets the clickable spans receive taps.
	 */
	protected void setTextViewHTML(TextView text, String html)
	{
	    CharSequence sequence = Html.fromHtml(html);
	    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);    
	    for(URLSpan span : urls) {
	        int start = strBuilder.getSpanStart(span);
	        int end = strBuilder.getSpanEnd(span);
	        int flags = strBuilder.getSpanFlags(span);
	        SpecialClickableSpan clickable = new SpecialClickableSpan(span.getURL());// replaces the link with one handled in-app
	        strBuilder.removeSpan(span);
	        strBuilder.setSpan(clickable, start, end, flags);
	    }
	    text.setText(strBuilder);
	    text.setMovementMethod(LinkMovementMethod.getInstance());
	    
	}
	
	
	/**
	 * A non-static inner class, so onClick can reach handleLinkClicked on the enclosing cell.
	 */
	public class SpecialClickableSpan extends ClickableSpan {
	    String url;
	    
	    public SpecialClickableSpan(String url) {
	        this.url = url;
	    }
	    
	    @Override
	    public void onClick(View widget) {
	        handleLinkClicked(this.url);
	    }
	}
	
	/**
	 * Example: a link "abcdefgwater/" becomes "water/" after substring(7) and "water" after the
	 * slash check. Only one trailing slash is removed, and a link shorter than seven characters
	 * makes substring throw StringIndexOutOfBoundsException.
	 */
	public void handleLinkClicked(String link)
	{
	    // Drop the 7-character link prefix and any trailing slash to get the word
		String linkedWord = link.substring(7);
		if(linkedWord.endsWith("/")){
			linkedWord = linkedWord.substring(0, linkedWord.length()-1);
		}
		BaseActivity.getInstance().glossaryFragment.showWord(linkedWord);
	}
	
	public void setup(Glossary word, boolean showSeparator){
		this.word = word;

		// A null or empty acronym shows only the word. Otherwise word "Ribonucleic acid" with
		// acronym "RNA" shows "Ribonucleic acid (RNA)".
		if(word.getAcronym() == null || word.getAcronym().equals("")){
			TextView_Word_Title.setText(word.getWord());
		}
		else{
			TextView_Word_Title.setText(word.getWord() + " (" + word.getAcronym() + ")");
		}
		if(showSeparator)
			viewSeparator.setVisibility(View.VISIBLE);
		else
			viewSeparator.setVisibility(View.GONE);
		
		setTextViewHTML(TextView_Content, word.getExplanation());
	}
}
