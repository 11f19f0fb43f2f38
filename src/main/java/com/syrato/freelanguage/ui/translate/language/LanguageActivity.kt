/*
 * Lets the user choose the origin or target language of a translation pair from a searchable list,
 * and shows each language pack's download state with controls to download or delete it. The screen
 * starts from the LanguageRegistry pair and an intent flag that says which side is being chosen.
 * Header taps and the exchange button flip that side, and a tap on an enabled row saves both codes
 * to TApp.sp and closes the screen. The list shows filteredLanguages, a name-sorted list that the
 * search box narrows from allLanguages. Each code list observed from LanguageManager updates every
 * Language's available field, which sets each row's icon, spinner and enabled state.
 */
package com.syrato.freelanguage.ui.translate.language

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.syrato.freelanguage.R
import com.syrato.freelanguage.TApp
import com.syrato.freelanguage.data.Language
import com.syrato.freelanguage.ui.BaseActivity
import app.translate.language.LanguageManager
import app.util.LanguageRegistry
import java.util.Comparator
import java.util.Locale

class LanguageActivity : BaseActivity() {
    /**
     * True while the origin side is being chosen. It decides which header is highlighted, which
     * language the selected views show, and which pref key a tapped row writes. initData sets it
     * from the intent.
     */
    private var chooseOrigin: Boolean = false

    @BindView(R.id.downloadHint)
    lateinit var downloadHint: TextView
    @BindView(R.id.originImg)
    lateinit var originImg: ImageView
    @BindView(R.id.originName)
    lateinit var originName: TextView
    @BindView(R.id.targetImg)
    lateinit var targetImg: ImageView
    @BindView(R.id.targetName)
    lateinit var targetName: TextView
    @BindView(R.id.selectedImg)
    lateinit var selectedImg: ImageView
    @BindView(R.id.selectedName)
    lateinit var selectedName: TextView
    @BindView(R.id.searchEt)
    lateinit var searchEt: EditText
    @BindView(R.id.countries)
    lateinit var countries: RecyclerView
    @BindView(R.id.group)
    lateinit var group: Group

    /**
     * The activity works on its own copies of the pair. Swaps change only these fields, and the
     * row click writes them to prefs.
     */
    private var originLanguage = LanguageRegistry.originLanguage
    private var targetLanguage = LanguageRegistry.targetLanguage

    /**
     * The adapter reads this list. Search clears and refills it in place, so the adapter keeps the
     * same list object. It holds the same Language objects as LanguageRegistry.languages, so
     * changes to available in onLanguageListChanged show up in these rows.
     */
    private var filteredLanguages: ArrayList<Language> =
        ArrayList(LanguageRegistry.languages.values)
    /**
     * Full sorted list, filled once in initData. Each search filters from it.
     */
    private var allLanguages: ArrayList<Language> = ArrayList()
    private val adapter = LanguageAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)

        // Must run before setListeners and initData, which touch the lateinit views. Reading one
        // earlier throws UninitializedPropertyAccessException.
        ButterKnife.bind(this)

        setListeners()
        initData()
    }


    private fun setListeners() {
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.exchange).setOnClickListener {
            // Flipping chooseOrigin with the swap keeps the same language highlighted, now on the
            // other side. Only these fields change; the prefs are written when a row is tapped.
            chooseOrigin = !chooseOrigin
            val temp = targetLanguage
            targetLanguage = originLanguage
            originLanguage = temp
            updateLanguageViews()
        }
        // Every header tap flips the side instead of setting it. Tapping the origin while it is
        // already highlighted moves the highlight to the target.
        originImg.setOnClickListener {
            chooseOrigin = !chooseOrigin
            updateLanguageViews()

        }
        originName.setOnClickListener {
            chooseOrigin = !chooseOrigin
            updateLanguageViews()
        }
        targetImg.setOnClickListener {
            chooseOrigin = !chooseOrigin
            updateLanguageViews()
        }
        targetName.setOnClickListener {
            chooseOrigin = !chooseOrigin
            updateLanguageViews()
        }
        searchEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    filteredLanguages.clear()
                    // Empty text restores the full list. A non-empty query keeps the sorted order,
                    // because filter keeps element order.
                    filteredLanguages.addAll(if (it.isEmpty()) {
                        allLanguages
                    } else {
                        allLanguages.filter {
                            // Case-insensitive prefix match on the code or on the Locale display
                            // name, not on language.name. For example, "fr" matches code "fr", and
                            // "Fre" matches a display name of "French". Display names follow the
                            // device's default locale.
                            it.code.startsWith(s.toString(), true) ||
                                    Locale(it.code).displayName.startsWith(s.toString(), true)
                        }
                    })
                    adapter.notifyDataSetChanged()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    private fun initData() {
        // The list is sorted before the copy, so allLanguages and filteredLanguages start in the
        // same order.
        if (filteredLanguages.size > 1)
            filteredLanguages.sortWith(LanguageNameComparator())

        allLanguages.addAll(filteredLanguages)

        // A missing extra means the target side is being chosen.
        chooseOrigin = intent.getBooleanExtra("choose_origin", false)
        updateLanguageViews()

        countries.layoutManager = LinearLayoutManager(
            this, RecyclerView.VERTICAL, false
        )
        countries.adapter = adapter
        // Each emission is a list of codes, and it rebuilds every Language's available state.
        LanguageManager.getLanguages().observe(this) {
            onLanguageListChanged(it)
        }
    }

    inner class LanguageAdapter : RecyclerView.Adapter<LanguageViewHolder>() {
        override fun getItemCount(): Int {
            return filteredLanguages.size
        }

        override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
            return LanguageViewHolder(
                layoutInflater.inflate(
                    R.layout.item_language,
                    parent,
                    false
                )
            )
        }

        /**
         * A reused holder would otherwise keep rotating the spinner for a language that is not
         * downloading.
         */
        override fun onViewRecycled(holder: LanguageViewHolder) {
            holder.stopLoading()
        }
    }

    inner class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val flagImg: ImageView = view.findViewById(R.id.img)
        val nameText: TextView = view.findViewById(R.id.name)
        val stateImg: ImageView = view.findViewById(R.id.language_state)
        /**
         * One full turn every 600 ms, repeating until stopLoading cancels it: at a rebind, at a
         * recycle, or when the screen is destroyed.
         */
        val loadingAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                stateImg.rotation = it.animatedValue as Float
            }
            duration = 600L
        }

        fun bind(position: Int) {
            // The position indexes filteredLanguages, so it is valid only for the list as it was
            // at bind time.
            val language = filteredLanguages[position]
            flagImg.setImageResource(language.imgId)
            nameText.text = language.name
            // A disabled itemView does not fire its click listener, so only rows with available ==
            // 1 can be picked.
            itemView.isEnabled = language.available == 1
            itemView.setOnClickListener {
                hideKeyboard(searchEt)
                if (chooseOrigin) {
                    // The tapped language is stored under the origin or target key according to
                    // chooseOrigin at tap time, and the other side as shown, which an exchange
                    // may have swapped.
                    TApp.sp.edit()
                        .putString(
                            "origin_country",
                            language.code
                        )
                        .putString("target_country", targetLanguage.code)
                        .apply()
                } else {
                    TApp.sp.edit()
                        .putString(
                            "target_country",
                            language.code
                        )
                        .putString("origin_country", originLanguage.code)
                        .apply()
                }
                finish()
            }
            // available -1 shows the download icon, 0 shows the rotating downloading icon, and 1
            // shows the delete icon. Any other value leaves the previous icon in place.
            if (language.available == -1) {
                stopLoading()
                stateImg.setImageResource(R.mipmap.language_download)
            } else if (language.available == 0) {
                stateImg.setImageResource(R.mipmap.language_downloading)
                loadingAnimator.start()
            } else if (language.available == 1) {
                stopLoading()
                // The "en" row shows no icon once available.
                if (language.code != "en")
                    stateImg.setImageResource(R.mipmap.language_del)
                else
                    stateImg.setImageBitmap(null)
            }
            // The listener uses the language and position captured at bind time.
            stateImg.setOnClickListener { _ ->
                if (language.available == -1) {
                    // Set to 0 before the call so the row turns into a spinner and further taps
                    // hit neither branch below. If downloadModel throws, the row can be tapped again.
                    language.available = 0
                    try {
                        LanguageManager.downloadModel(language.code)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        language.available = -1
                    }
                    // The event is logged on every download tap, even when downloadModel threw.
                    TApp.firebase.logEvent("language_download_click", null)
                } else if (language.available == 1) {
                    showDeleteDialog(itemView.context, language)
                }
                // Rebinding the row shows the spinner, or the download icon again if the call
                // failed.
                adapter.notifyItemChanged(position)
            }
        }

        /**
         * Resetting rotation to 0 leaves the icon upright after a spin is cut off.
         */
        fun stopLoading() {
            loadingAnimator.cancel()
            stateImg.rotation = 0f
        }

        //弹出一个确认框，确认是否删除语言包，如果确认则进行删除语言包的操作
        fun showDeleteDialog(context: Context, language: Language) {
            AlertDialog.Builder(context)
                .setTitle("Delete language pack")
                .setMessage("Whether to delete the language pack？")
                .setPositiveButton("YES") { _, _ -> LanguageManager.deleteModel(language.code) }
                .setCancelable(false)
                .setNegativeButton("NO") { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        }

    }

    /**
     * Redraws both headers and the selected-language views from the current fields, then rebinds
     * all rows.
     */
    private fun updateLanguageViews() {
        originImg.setImageResource(originLanguage.imgId)
        originName.text = originLanguage.name
        targetImg.setImageResource(targetLanguage.imgId)
        targetName.text = targetLanguage.name
        // The chosen side's name turns blue, and the other side's name turns dark.
        if (chooseOrigin) {
            selectedImg.setImageResource(originLanguage.imgId)
            selectedName.text = originLanguage.name
            originName.setTextColor(Color.parseColor("#4783EF"))
            targetName.setTextColor(Color.parseColor("#35393F"))
        } else {
            selectedImg.setImageResource(targetLanguage.imgId)
            selectedName.text = targetLanguage.name
            originName.setTextColor(Color.parseColor("#35393F"))
            targetName.setTextColor(Color.parseColor("#4783EF"))
        }
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Recycles every row, which stops its spinner.
        countries.adapter = null
    }

    override fun handleKeyboardVisibility(show: Boolean) {
        if (show) {
            // The views in group are hidden while the keyboard is shown and come back when it
            // closes.
            group.visibility = View.GONE
        } else {
            group.visibility = View.VISIBLE
        }
    }

    private fun onLanguageListChanged(languages: List<String>) {
        // The hint shows only when exactly one code is listed. An empty list hides it.
        if (languages.size == 1)
            downloadHint.visibility = View.VISIBLE
        else
            downloadHint.visibility = View.GONE
        // Entries still downloading (0) keep their spinner unless listed below. Every other entry
        // is reset to not downloaded (-1) before the listed codes are marked.
        for (entry in LanguageRegistry.languages) {
            if (entry.value.available != 0)
                entry.value.available = -1
        }

        for (language in languages) {
            // Codes with no registry entry are skipped.
            LanguageRegistry.languages[language]?.run {
                available = 1
            }
        }

        adapter.notifyDataSetChanged()
    }

    class LanguageNameComparator : Comparator<Language> {
        override fun compare(o1: Language, o2: Language): Int {
            // compareValues orders the names in their natural order and puts a null first.
            return compareValues(o1.name, o2.name)
        }
    }

}
