// The app's backend for local runs and tests: parse-server on PostgreSQL with the app's cloud code,
// written from the app's calls.
// Function params are String objectIds under "user" or "event". Results the app casts to Integer
// are whole numbers (1/0, counts), never booleans or floats.
const MASTER = { useMasterKey: true };
const AGGREGATES = ['averageScore', 'maximumScore', 'averagePuckVelocity', 'efficiencyGreen',
  'efficiencyYellow', 'efficiencyRed', 'snapCount', 'slapCount', 'goalCount', 'assistCount'];
const COUNT_FIELD = { comment: 'commentsCount', like: 'likesCount' };

const userPtr = id => Parse.User.createWithoutData(id);
const eventPtr = id => Parse.Object.extend('Event').createWithoutData(id);
const activities = (conds) => {
  const q = new Parse.Query('Activity');
  for (const [k, v] of Object.entries(conds)) q.equalTo(k, v);
  return q;
};
const num = v => (typeof v === 'number' && isFinite(v) ? v : 0);

function idParam(req, key) {
  const id = req.params[key];
  if (typeof id !== 'string' || !id) throw new Parse.Error(Parse.Error.INVALID_QUERY, `param "${key}" (objectId) required`);
  return id;
}
async function mustGet(className, id) {
  const q = className === '_User' ? new Parse.Query(Parse.User) : new Parse.Query(className);
  const obj = await q.get(id, MASTER).catch(() => null);
  if (!obj) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `${className} ${id} not found`);
  return obj;
}
// Creates the row unless one matching `conds` exists.
async function ensureOne(conds, acl) {
  if (await activities(conds).first(MASTER)) return;
  const row = new Parse.Object('Activity');
  row.setACL(acl);
  await row.save(conds, MASTER);
}
// Event.commentsCount / likesCount = number of such Activity rows (skipped if the event is gone).
async function recount(event, type) {
  const ev = await new Parse.Query('Event').get(event.id, MASTER).catch(() => null);
  if (!ev) return;
  ev.set(COUNT_FIELD[type], await activities({ type, event: ev }).count(MASTER));
  await ev.save(null, MASTER);
}

Parse.Cloud.define('userFriendsInfo', async req => {
  const user = userPtr(idParam(req, 'user'));
  const followersCount = await activities({ type: 'follow', toUser: user }).count(MASTER);
  const followingCount = await activities({ type: 'follow', fromUser: user }).count(MASTER);
  return { followersCount, followingCount };
});

Parse.Cloud.define('isFollowingUser', async req => {
  const row = await activities({ type: 'follow', fromUser: req.user, toUser: userPtr(idParam(req, 'user')) }).first(MASTER);
  return { isFollowingUser: row ? 1 : 0 };
}, { requireUser: true });

// no self-follow, at most one row, public read, write for the follower.
Parse.Cloud.define('followUser', async req => {
  const id = idParam(req, 'user');
  if (id === req.user.id) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'cannot follow yourself');
  const target = await mustGet('_User', id);
  const acl = new Parse.ACL(req.user);
  acl.setPublicReadAccess(true);
  await ensureOne({ type: 'follow', fromUser: req.user, toUser: target }, acl);
  return { isFollowingUser: 1 };
}, { requireUser: true });

// succeeds when there is nothing to delete.
Parse.Cloud.define('unfollowUser', async req => {
  const rows = await activities({ type: 'follow', fromUser: req.user, toUser: userPtr(idParam(req, 'user')) }).limit(1000).find(MASTER);
  if (rows.length) await Parse.Object.destroyAll(rows, MASTER);
  return { isFollowingUser: 0 };
}, { requireUser: true });

Parse.Cloud.define('isLikingEvent', async req => {
  const row = await activities({ type: 'like', event: eventPtr(idParam(req, 'event')), fromUser: req.user }).first(MASTER);
  return { isLikingEvent: row ? 1 : 0 };
}, { requireUser: true });

// like row toUser = event owner, write for liker and owner; the Activity hooks recount likesCount.
Parse.Cloud.define('likeEvent', async req => {
  const event = await mustGet('Event', idParam(req, 'event'));
  const owner = event.get('user');
  if (!owner) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'event has no owner');
  const acl = new Parse.ACL(req.user);
  acl.setPublicReadAccess(true);
  acl.setWriteAccess(owner.id, true);
  await ensureOne({ type: 'like', event, fromUser: req.user, toUser: owner }, acl);
  return { isLikingEvent: 1 };
}, { requireUser: true });

Parse.Cloud.define('unlikeEvent', async req => {
  const event = eventPtr(idParam(req, 'event'));
  const rows = await activities({ type: 'like', event, fromUser: req.user }).limit(1000).find(MASTER);
  if (rows.length) await Parse.Object.destroyAll(rows, MASTER);
  return { isLikingEvent: 0 };
}, { requireUser: true });

// the 10 user totals from ALL the user's events (findAll pages past 100); all fields always.
Parse.Cloud.define('updateUserScore', async req => {
  const user = await mustGet('_User', idParam(req, 'user'));
  const events = await new Parse.Query('Event').equalTo('user', user).findAll({ ...MASTER, batchSize: 1000 });
  const totals = Object.fromEntries(AGGREGATES.map(k => [k, 0]));
  let shots = 0, scoreSum = 0, velocitySum = 0;
  for (const e of events) {
    const n = num(e.get('snapCount')) + num(e.get('slapCount'));
    shots += n;
    scoreSum += num(e.get('averageScore')) * n;
    velocitySum += num(e.get('averagePuckVelocity')) * n;
    for (const k of ['snapCount', 'slapCount', 'goalCount', 'assistCount', 'efficiencyGreen', 'efficiencyYellow', 'efficiencyRed']) totals[k] += num(e.get(k));
    totals.maximumScore = Math.max(totals.maximumScore, num(e.get('maximumScore')));
  }
  totals.averageScore = shots > 0 ? Math.floor(scoreSum / shots) : 0;
  totals.averagePuckVelocity = shots > 0 ? velocitySum / shots : 0;
  for (const k of AGGREGATES) if (k !== 'averagePuckVelocity') totals[k] = Math.round(totals[k]); // whole numbers
  await user.save(totals, MASTER);
  return totals;
});

// _User: new users start with the 10 aggregates at 0; displayNameForSearch follows displayName.
Parse.Cloud.beforeSave(Parse.User, req => {
  const user = req.object;
  if (!user.existed()) {
    for (const k of AGGREGATES) user.set(k, 0);
    if (user.get('displayName') == null && user.get('username')) user.set('displayName', user.get('username'));
  }
  if (user.dirty('displayName') || (user.get('displayName') != null && user.get('displayNameForSearch') == null)) {
    user.set('displayNameForSearch', String(user.get('displayName') ?? '').trim().toLowerCase());
  }
});

// comment rows: the event owner may write (delete) them too; toUser defaults to the owner.
Parse.Cloud.beforeSave('Activity', async req => {
  const activity = req.object;
  if (activity.get('type') !== 'comment' || !activity.get('event')) return;
  const event = await new Parse.Query('Event').get(activity.get('event').id, MASTER).catch(() => null);
  const owner = (event && event.get('user')) || activity.get('toUser');
  if (!owner) return;
  if (!activity.get('toUser')) activity.set('toUser', owner);
  const acl = activity.getACL() || new Parse.ACL(req.user || undefined);
  acl.setWriteAccess(owner.id, true);
  activity.setACL(acl);
});

// Event.commentsCount (and likesCount) follow the Activity rows, however they change.
const recountHook = async req => {
  const type = req.object.get('type'), event = req.object.get('event');
  if (COUNT_FIELD[type] && event) await recount(event, type).catch(e => console.error('recount', e));
};
Parse.Cloud.afterSave('Activity', recountHook);
Parse.Cloud.afterDelete('Activity', recountHook);

// deleting an Event removes its remaining Activity rows (no 100 cap).
Parse.Cloud.afterDelete('Event', async req => {
  const rows = await activities({ event: req.object }).findAll({ ...MASTER, batchSize: 1000 });
  if (rows.length) await Parse.Object.destroyAll(rows, MASTER);
});
