/*
 * Builds the glossary screen. loadWords reads and sorts the whole glossary once into words,
 * filterWords copies the matches of the search text into shownWords, and GlossaryAdapter draws
 * shownWords, opening the explanation of expandedWord only. Every change of the search text reruns
 * filterWords through the field's watcher. showWord uses the same path by clearing the field
 * before it searches shownWords. Setup order matters: words and the adapter must exist before the
 * field's first setText triggers the watcher.
 */
package ui.Fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import background.EmailManager;

import com.brinovik.brinovik.R;

import database.data.Glossary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import tools.KeyboardManager;

import ui.Activities.BaseActivity;
import ui.CustomView.CellGlossary;

/**
 * Lists the glossary words of assets/glossary.json alphabetically, filtered live by word or
 * acronym. A tap expands or collapses a word; links in explanations open other words through
 * showWord. When the search finds nothing, a button mails the publisher to ask for the word.
 */
public class GlossaryFragment extends BaseFragment
{
    private View view;
    private EditText editTextSearch;
    private ListView listWords;
    /**
     * All words, sorted. shownWords is the filtered subset in the same order, and it is what the
     * adapter and the tap handler index.
     */
    private List<Glossary> words = new ArrayList<Glossary>();
    private List<Glossary> shownWords = new ArrayList<Glossary>();
    /**
     * Compared by identity with the shown words. Filtering keeps the same objects, so an expanded
     * word stays open across search changes as long as it is still shown.
     */
    private Glossary expandedWord = null;
    private GlossaryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_glossary, container, false);

        // NavigationBar
        TextView navigationBarTitle = (TextView) view.findViewById(R.id.navigationbar_title);
        Typeface fontNavigationBar = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Book.ttf");
        navigationBarTitle.setTypeface(fontNavigationBar);

        buttonBack = (Button) view.findViewById(R.id.button_back);
        buttonBack.setTypeface(fontNavigationBar);
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (BaseActivity.getInstance().canGoBack())
                {
                    BaseActivity.getInstance().goBack();
                }
            }
        });

        // Fills words before the adapter is created and before the first filter run.
        loadWords();

        adapter = new GlossaryAdapter();
        listWords = (ListView) view.findViewById(R.id.listWords);
        listWords.setAdapter(adapter);
        listWords.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only one word is expanded at a time; tapping it again collapses it.
                Glossary word = shownWords.get(position);
                // An identity comparison. Positions refer to shownWords, the adapter's list.
                expandedWord = (word == expandedWord) ? null : word;
                adapter.notifyDataSetChanged();
            }
        });

        // Shown by the list when the search finds nothing.
        final View emptyView = View.inflate(view.getContext(), R.layout.view_empty_glossary, null);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) listWords.getParent()).addView(emptyView);
        listWords.setEmptyView(emptyView);
        emptyView.findViewById(R.id.Button_empty_glossary_add).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The mail request carries the trimmed query as the missing word.
                EmailManager.showGlossaryRequest(BaseActivity.getInstance(), editTextSearch.getText().toString().trim());
            }
        });

        editTextSearch = (EditText) view.findViewById(R.id.editText_search_glossary);
        editTextSearch.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // An empty query shows the hint and hides the delete button, any text the reverse.
                boolean empty = editTextSearch.getText().length() == 0;
                view.findViewById(R.id.editText_search_glossary_delete).setVisibility(empty ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.hint_search_glossary).setVisibility(empty ? View.VISIBLE : View.GONE);
                ((TextView) emptyView.findViewById(R.id.emptyView_message)).setText("No word found for \"" + editTextSearch.getText().toString().trim() + "\"");
                // Runs after the message is updated, so the empty view already names the query
                // when the list empties.
                filterWords();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}
        });
        // Sets the initial hint and delete-button state and fills the list.
        editTextSearch.setText("");

        view.findViewById(R.id.editText_search_glossary_delete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                editTextSearch.setText("");
            }
        });

        KeyboardManager.setupUI(view);

        return view;
    }

    /**
     * Reads the words of assets/glossary.json (an array of {word, acronym, explanation}) and sorts
     * them alphabetically, ignoring case.
     */
    private void loadWords()
    {
        words.clear();
        try
        {
            // The \\A delimiter matches only at the start of the input, so next returns the whole
            // file as one token. An empty file makes next throw, which leaves words empty.
            Scanner scanner = new Scanner(BaseActivity.getInstance().getAssets().open("glossary.json"), "UTF-8").useDelimiter("\\A");
            JSONArray array = new JSONArray(scanner.next());
            scanner.close();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject js = array.getJSONObject(i);
                // word and explanation are required: a missing one throws and ends the loop,
                // keeping the words read so far. A missing acronym becomes "", so filterWords and
                // showWord can compare it without a null check.
                words.add(new Glossary(js.getString("word"), js.optString("acronym", ""), js.getString("explanation")));
            }
        }
        catch (Exception e)
        {
            // Failures are only logged; the words already loaded are still sorted and shown.
            e.printStackTrace();
        }
        Collections.sort(words, new Comparator<Glossary>()
        {
            @Override
            public int compare(Glossary a, Glossary b)
            {
                // Case is ignored, so "apple" sorts before "Banana".
                return a.getWord().compareToIgnoreCase(b.getWord());
            }
        });
    }

    /**
     * Keeps the words whose word or acronym contains the trimmed query, ignoring case.
     */
    private void filterWords()
    {
        // An empty query matches every word, because every string contains "".
        String search = editTextSearch.getText().toString().trim().toLowerCase(Locale.UK);
        shownWords.clear();
        for (Glossary word : words)
        {
            if (word.getWord().toLowerCase(Locale.UK).contains(search) || word.getAcronym().toLowerCase(Locale.UK).contains(search))
            {
                shownWords.add(word);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens a word linked from an explanation: clears the filter, expands the word (matched on the
     * word or its acronym, ignoring case) and scrolls to it.
     */
    public void showWord(String word)
    {
        // Clearing the field runs the watcher at once, so shownWords holds every word before the
        // loop. An unknown word leaves the list unfiltered with nothing newly expanded.
        editTextSearch.setText("");
        for (int i = 0; i < shownWords.size(); i++)
        {
            Glossary glossary = shownWords.get(i);
            if (glossary.getWord().equalsIgnoreCase(word) || glossary.getAcronym().equalsIgnoreCase(word))
            {
                expandedWord = glossary;
                adapter.notifyDataSetChanged();
                // Scrolls the list so that row i is shown.
                listWords.setSelection(i);
                return;
            }
        }
    }

    @Override
    public void viewWillAppear()
    {
        if (buttonBack != null)
        {
            if (BaseActivity.getInstance().canGoBack())
            {
                buttonBack.setVisibility(View.VISIBLE);
            }
            else
            {
                buttonBack.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One CellGlossary per shown word, with its explanation zone open for the expanded word.
     */
    private class GlossaryAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return shownWords.size();
        }

        @Override
        public Object getItem(int position)
        {
            return shownWords.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are positions, so they shift whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is reused only when it is a CellGlossary.
            CellGlossary cell = (convertView instanceof CellGlossary) ? (CellGlossary) convertView : new CellGlossary(parent.getContext());
            Glossary word = shownWords.get(position);
            // The second argument is true for every row except the last.
            cell.setup(word, position < shownWords.size() - 1);
            // Not focusable, so the row still takes taps; the links keep working.
            cell.findViewById(R.id.TextView_Glossary_Explanation).setFocusable(false);
            // Set on every call so that a recycled cell does not keep another word's open zone.
            cell.findViewById(R.id.CellGlossary_ExpandableZone).setVisibility(word == expandedWord ? View.VISIBLE : View.GONE);
            return cell;
        }
    }
}
