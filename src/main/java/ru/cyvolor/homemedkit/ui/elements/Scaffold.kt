/*
 * Lays out a screen with a search field in place of a title bar: the top bar, an optional row
 * under it, the content, and an optional floating button on top. ScaffoldSearchBar keeps the
 * field's text in a local text state, reports every change through onSearch, and clears the field
 * when the caller's search becomes empty. InteractiveAppBarWithSearch places the navigation slot,
 * the field and the actions in one row. InteractiveSearchBar draws the field's surface and
 * collapses the shared SearchBarState each time that surface is placed.
 */
package ru.cyvolor.homemedkit.ui.elements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.contentPadding
import androidx.compose.foundation.style.externalPadding
import androidx.compose.foundation.style.styleable
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SearchBarColors
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.SearchBarState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.material3.rememberSearchBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ru.cyvolor.homemedkit.R

/**
 * Scaffold с постоянной строкой поиска вместо обычного AppBar.
 *
 * @param search Текущий поисковый запрос
 * @param onSearch Callback при изменении текста поиска (вызывается автоматически)
 * @param onClear Callback при нажатии кнопки очистки поиска
 * @param navigationIcon Иконка навигации в левой части AppBar
 * @param actions Действия в правой части AppBar
 * @param menuRow Дополнительная панель под AppBar (опционально)
 * @param floatingActionButton FAB поверх содержимого (опционально)
 * @param content Основное содержимое экрана
 */
@Composable
fun ScaffoldSearchBar(
    search: String,
    onSearch: (String) -> Unit,
    onClear: () -> Unit = { onSearch("") },
    navigationIcon: @Composable (() -> Unit)? = null,
    actions: @Composable (RowScope.() -> Unit)? = null,
    menuRow: (@Composable () -> Unit)? = null,
    floatingActionButton: @Composable (BoxScope.() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val state = rememberSearchBarState()
    // The search value is read only when the state is first created. After that, the field keeps
    // its own text, and a later non-empty search does not overwrite it.
    val textFieldState = rememberTextFieldState(search)

    // Автоматически вызываем onSearch при изменении текста
    LaunchedEffect(textFieldState) {
        // snapshotFlow emits the current text at start and again each time it changes, so onSearch
        // is also called once with the initial text. collectLatest cancels any unfinished onSearch
        // when a newer text arrives.
        snapshotFlow { textFieldState.text.toString() }
            .collectLatest { onSearch(it) }
    }

    // Синхронизируем с внешним search (для сброса извне)
    LaunchedEffect(search) {
        // Only an empty search acts on the field. For example, with "asp" typed, tapping close
        // runs the default onClear, which calls onSearch(""). If the caller then passes search =
        // "", this effect clears the field, and the flow above reports "" again.
        if (search.isEmpty()) {
            textFieldState.clearText()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Кастомный AppBarWithSearch с interactive SearchBar
            InteractiveAppBarWithSearch(
                state = state,
                inputField = {
                    SearchBarDefaults.InputField(
                        textFieldState = textFieldState,
                        searchBarState = state,
                        onSearch = onSearch,
                        placeholder = { Text(stringResource(R.string.search_in_the_list)) },
                        leadingIcon = {
                            Icon(
                                Icons.Rounded.Search,
                                contentDescription = stringResource(R.string.title_search)
                            )
                        },
                        trailingIcon = {
                            if (search.isNotEmpty()) {
                                // Whether the close button shows depends on the caller's search,
                                // not on the field's own text. onClear itself leaves the field
                                // unchanged; the field is cleared only when search comes back
                                // empty.
                                IconButton(
                                    onClick = onClear,
                                    content = {
                                        Icon(
                                            Icons.Rounded.Close,
                                            contentDescription = stringResource(R.string.clear)
                                        )
                                    }
                                )
                            }
                        }
                    )
                },
                navigationIcon = navigationIcon,
                actions = actions
            )

            // The optional row sits between the bar and the content and takes its own natural
            // height.
            menuRow?.invoke()

            // weight(1f) gives the content all the height left after the bar and menuRow, so
            // scrolling content stays inside that space.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                content()
            }
        }

        // Slot для FAB (опциональный)
        floatingActionButton?.invoke(this)
    }
}

/**
 * Поверхность поля поиска, которая сворачивает SearchBar при каждом размещении.
 */
@Composable
private fun InteractiveSearchBar(
    state: SearchBarState,
    inputField: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = SearchBarDefaults.inputFieldShape,
    colors: SearchBarColors = SearchBarDefaults.colors(),
    tonalElevation: Dp = SearchBarDefaults.TonalElevation,
    shadowElevation: Dp = SearchBarDefaults.ShadowElevation
) {
    // The scope belongs to this composition, so animations it starts are cancelled when the bar
    // leaves the screen.
    val scope = rememberCoroutineScope()

    // Основная поверхность SearchBar
    Surface(
        modifier = modifier
            .onGloballyPositioned {
                // onGloballyPositioned runs after every placement or position change. Each run
                // starts a collapse animation, so the shared state returns to collapsed whenever
                // the bar is laid out again.
                scope.launch {
                    state.animateToCollapsed()
                }
            },
        shape = shape,
        color = colors.containerColor,
        contentColor = contentColorFor(colors.containerColor),
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation
    ) {
        // The field gets its colors from Surface: contentColorFor picks the color that goes with
        // the container color.
        inputField()
    }
}

/**
 * Панель приложения с навигационной иконкой, интерактивным полем поиска и действиями.
 */
@Composable
private fun InteractiveAppBarWithSearch(
    state: SearchBarState,
    inputField: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable (() -> Unit)? = null,
    actions: @Composable (RowScope.() -> Unit)? = null,
    shape: Shape = SearchBarDefaults.inputFieldShape,
    windowInsets: WindowInsets = SearchBarDefaults.windowInsets
) {
    // The bar fills the width, and the search bar's window insets are applied as padding, so the
    // row stays clear of the status bar.
    Surface(
        modifier = modifier.fillMaxWidth().windowInsetsPadding(windowInsets),
        color = MaterialTheme.colorScheme.surface
    ) {
        // Slots are placed from the start edge in a fixed order: navigation, then field, then
        // actions. A null slot takes up no space.
        Row(
            modifier = Modifier.styleable(
                style = Style { contentPadding(4.dp, 8.dp) }
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. Слот для навигационной иконки
            if (navigationIcon != null) Box(
                modifier = Modifier.styleable(
                    style = Style { externalPadding(4.dp, 0.dp, 8.dp, 0.dp) }
                )
            ) { navigationIcon() }

            // 2. Интерактивный SearchBar (в центре)
            Box(modifier = Modifier.weight(1f)) {
                // The weighted Box gets whatever width the two side slots leave. Inside it,
                // widthIn keeps the field between 360 and 720 dp, and fillMaxWidth stretches it to
                // that upper limit. A 1000 dp slot gives a centered 720 dp field; a 500 dp slot
                // gives 500 dp. Because widthIn stays within the incoming limits, a slot narrower
                // than 360 dp gives the field the slot's own width.
                InteractiveSearchBar(
                    state = state,
                    inputField = inputField,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .widthIn(360.dp, 720.dp)
                        .fillMaxWidth(),
                    shape = shape,
                )
            }

            // 3. Слот для действий
            if (actions != null) Box(
                modifier = Modifier.styleable(
                    style = Style { externalPadding(8.dp, 0.dp, 4.dp, 0.dp) }
                )
            ) {
                // The inner Row packs the caller's actions against the end edge and centers them
                // vertically.
                Row(
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) { actions() }
            }
        }
    }
}
