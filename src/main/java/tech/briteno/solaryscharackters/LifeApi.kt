/*
 * Implements LifeRepository by passing each request to BritenoApi.itemRequest, with path placed
 * before token.
 */
package tech.briteno.solaryscharackters

class LifeApi(private val api: BritenoApi = BritenoApi()) : LifeRepository {
    override suspend fun request(token: String, path: String, body: String?, method: String): String = api.itemRequest(path, token, body, method)
}
