/*
 * Saves an article, creating it when no id is given and updating it otherwise, then records the
 * result in state and reloads the article list.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.flow.update

import ru.pelvovan.app.data.remote.PoolArticleRequest
import ru.pelvovan.app.data.remote.addPoolArticle
import ru.pelvovan.app.data.remote.savePoolArticle

private suspend fun PoolSettingsViewModel.saveArticle(id: String?, body: PoolArticleRequest) {
    val saved = if (id == null) api.addPoolArticle(body) else api.savePoolArticle(id, body)
    // Сдвигаем счётчик запросов списка и запоминаем сохранённую статью.
    articleRequest += 1
    articleWanted = saved.article.id
    // Only a new article gets a fresh articleDone, with the pre-incremented counter; edits keep
    // the previous one.
    _state.update { it.copy(
        savedArticle = saved.article,
        compHint = null,
        articleDone = if (id == null) PoolArticleDone(++articleDoneRequest, null, saved.article.id)
                      else it.articleDone,
    ) }
    loadArticles()
}
